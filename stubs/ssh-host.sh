#!/bin/sh
# Stand-in remote host for tries and CI: it replaces a real computing server reached by ssh.
# It starts Debian's OpenSSH server on 127.0.0.1 at a port of its own for the current user
# (key login only), with its config, host key and pid file in a folder of its own. Idempotent.
# Usage: sh stubs/ssh-host.sh [PORT]       (PORT default 2222, or $JALVAZO_SSH_PORT)
#        sh stubs/ssh-host.sh stop [PORT]
# State folder: $JALVAZO_SSHD_DIR, default ~/.jalvazo-sshd
set -e
if [ "$1" = stop ]; then STOP=1; shift; fi
PORT="${1:-${JALVAZO_SSH_PORT:-2222}}"
STATE="${JALVAZO_SSHD_DIR:-$HOME/.jalvazo-sshd}"
PIDFILE="$STATE/sshd-$PORT.pid"
running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

if [ -n "$STOP" ]; then
    running && kill "$(cat "$PIDFILE")" && echo "sshd on port $PORT stopped"
    exit 0
fi

if [ ! -x /usr/sbin/sshd ]; then
    SUDO=""
    [ "$(id -u)" -ne 0 ] && SUDO=sudo
    $SUDO apt-get update
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y openssh-server
fi

mkdir -p "$HOME/.ssh" "$STATE"
chmod 700 "$HOME/.ssh"
[ -f "$HOME/.ssh/id_ed25519" ] || ssh-keygen -q -t ed25519 -N "" -f "$HOME/.ssh/id_ed25519"
touch "$HOME/.ssh/authorized_keys"
chmod 600 "$HOME/.ssh/authorized_keys"
grep -qxF "$(cat "$HOME/.ssh/id_ed25519.pub")" "$HOME/.ssh/authorized_keys" \
    || cat "$HOME/.ssh/id_ed25519.pub" >> "$HOME/.ssh/authorized_keys"
[ -f "$STATE/host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N "" -f "$STATE/host_ed25519_key"

cat > "$STATE/sshd_config-$PORT" <<EOF
Port $PORT
ListenAddress 127.0.0.1
HostKey $STATE/host_ed25519_key
PidFile $PIDFILE
AuthorizedKeysFile .ssh/authorized_keys
PubkeyAuthentication yes
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin prohibit-password
UsePAM no
Subsystem sftp internal-sftp
EOF

if running; then
    echo "sshd already runs on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"))"
else
    [ "$(id -u)" -eq 0 ] && mkdir -p /run/sshd
    /usr/sbin/sshd -f "$STATE/sshd_config-$PORT" -E "$STATE/sshd-$PORT.log"
    i=0
    while ! running && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
    running || { echo "sshd did not start, see $STATE/sshd-$PORT.log" >&2; exit 1; }
    echo "sshd started on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"))"
fi

cat <<EOF
To run on it, put into <projects folder>/ssh.properties (default ~/jalvazo-projects/ssh.properties):
  names=loopback
  loopback.host=127.0.0.1
  loopback.port=$PORT
  loopback.user=$(id -un)
  loopback.directory=/tmp/jalvazo-remote
EOF
