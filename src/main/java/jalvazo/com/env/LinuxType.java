package jalvazo.com.env;

/**
 * Linux distribution, read from the ID of /etc/os-release.
 */
public enum LinuxType {
    Ubuntu, Debian, Other
}
