#!/bin/bash
# Stand-in for the app's backend and XMPP server (the maker's servers can't be had here): stops what
# stubs/start-servers.sh started (by the process ids it kept in $STUBS_DATA).
DATA="${STUBS_DATA:-/tmp/conversations-stubs}"
for p in server prosody; do
    f="$DATA/$p.pid"
    [ -f "$f" ] || continue
    pid="$(cat "$f")"
    if kill "$pid" 2>/dev/null; then
        for i in $(seq 1 20); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.5
        done
        kill -9 "$pid" 2>/dev/null || true
        echo "stopped $p ($pid)"
    fi
    rm -f "$f"
done
