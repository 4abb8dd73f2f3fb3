#!/bin/bash
# Stand-in for the app's backend and XMPP server (the maker's servers can't be had here): starts
# Debian's prosody (stubs/prosody/) on 127.0.0.1:5222 and the backend stand-in (stubs/server/,
# compiled here with javac against Gson) on 127.0.0.1:$STUBS_PORT, in the background, waits until
# both listen, and prints the HTTP port. Needs prosody (apt-get install -y prosody); installs nothing.
# Env: STUBS_DATA (data folder, default /tmp/conversations-stubs), STUBS_PORT (default 8090),
#      SERVER_URL (base of the URLs handed out), CODE_TTL (seconds a code is valid, default 300).
# Logs: $STUBS_DATA/server.log (the SMS codes: "[sms] to +86 <mobile> code <code>"),
#       $STUBS_DATA/prosody/prosody.log.
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
DATA="${STUBS_DATA:-/tmp/conversations-stubs}"
PORT="${STUBS_PORT:-8090}"
mkdir -p "$DATA"
DATA="$(cd "$DATA" && pwd)"
STUBS_DATA="$DATA" bash "$HERE/stop-servers.sh" >/dev/null 2>&1 || true

listening() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}
for p in 5222 "$PORT"; do
    if listening "$p"; then
        echo "port $p is taken by another process (another prosody or backend?)" >&2
        exit 1
    fi
done

GSON="$DATA/lib/gson-2.10.1.jar"
if [ ! -f "$GSON" ]; then
    mkdir -p "$DATA/lib"
    M2="$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar"
    if [ -f "$M2" ]; then
        cp "$M2" "$GSON"
    else
        (cd "$DATA" && mvn -q dependency:copy -Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory="$DATA/lib" >&2)
    fi
fi
rm -rf "$DATA/classes"
javac -nowarn -d "$DATA/classes" -cp "$GSON" "$HERE"/server/*.java

CFG="$DATA/prosody/prosody.cfg.lua"
mkdir -p "$DATA/prosody/data" "$DATA/prosody/certs"
sed "s|@DATA@|$DATA|g" "$HERE/prosody/prosody.cfg.lua" > "$CFG"
if [ "$(id -u)" = 0 ]; then
    # prosody refuses to run as root; its files belong to its own user, who must reach them
    chmod a+x "$DATA"
    chown -R prosody:prosody "$DATA/prosody"
    AS_PROSODY="setpriv --reuid=prosody --regid=prosody --init-groups"
fi
nohup $AS_PROSODY prosody --config "$CFG" -F > "$DATA/prosody/stdout.log" 2>&1 &
echo $! > "$DATA/prosody.pid"
nohup java -cp "$GSON:$DATA/classes" Server "$PORT" "$DATA" "$CFG" > "$DATA/server.log" 2>&1 &
echo $! > "$DATA/server.pid"

for i in $(seq 1 60); do
    if listening 5222 && listening "$PORT"; then
        echo "prosody on 127.0.0.1:5222, backend on http://127.0.0.1:$PORT, data in $DATA" >&2
        echo "$PORT"
        exit 0
    fi
    for p in prosody server; do
        if ! kill -0 "$(cat "$DATA/$p.pid")" 2>/dev/null; then
            echo "$p stopped; see $DATA/server.log and $DATA/prosody/" >&2
            tail -n 20 "$DATA/server.log" "$DATA/prosody/stdout.log" "$DATA/prosody/prosody.log" >&2 2>/dev/null || true
            STUBS_DATA="$DATA" bash "$HERE/stop-servers.sh" >/dev/null 2>&1 || true
            exit 1
        fi
    done
    sleep 0.5
done
echo "servers did not start listening in 30 s" >&2
exit 1
