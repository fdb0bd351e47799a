#!/bin/sh
# Installs the SSM agent stand-in (stubs/ssmagent) from this bundle into INST_PATH and starts it
# on CONF_UDPPORT. Arguments: the bundle's |PARAMS|, NAME=value words such as INST_PATH=/opt/ssm.
here=$(cd "$(dirname "$0")" && pwd)
inst=/opt/netcool/ssm
port=161
community=public
for arg in "$@"; do
    case "$arg" in
        INST_PATH=*) inst=${arg#*=} ;;
        CONF_UDPPORT=*) port=${arg#*=} ;;
        CONF_DEFCOM=*) community=${arg#*=} ;;
    esac
done

mkdir -p "$inst/bin" "$inst/lib" "$inst/cfg" "$inst/log" || exit 1
cp "$here"/*.jar "$inst/lib/" || exit 1
cat > "$inst/cfg/agent.properties" <<EOT
port=$port
community=$community
version=4.0.0
build=400
EOT

cat > "$inst/bin/ssmagent" <<'EOT'
#!/bin/sh
dir=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$dir/lib/*" ssmagent.SSMAgent "$dir"
EOT

cat > "$inst/bin/init.ssmagent" <<'EOT'
#!/bin/sh
dir=$(cd "$(dirname "$0")/.." && pwd)
cd "$dir" || exit 1
pidfile="$dir/log/ssmagent.pid"
case "$1" in
    start)
        if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
            echo "ssmagent is already running"
            exit 0
        fi
        nohup "$dir/bin/ssmagent" >> "$dir/log/ssmagent.log" 2>&1 < /dev/null &
        echo $! > "$pidfile"
        ;;
    stop)
        [ -f "$pidfile" ] || exit 0
        pid=$(cat "$pidfile")
        kill "$pid" 2>/dev/null
        i=0
        while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do
            sleep 0.2
            i=$((i + 1))
        done
        kill -9 "$pid" 2>/dev/null
        rm -f "$pidfile"
        ;;
    *)
        echo "usage: init.ssmagent start|stop" >&2
        exit 2
        ;;
esac
EOT

cat > "$inst/bin/remove-ssmagent" <<'EOT'
#!/bin/sh
dir=$(cd "$(dirname "$0")/.." && pwd)
"$dir/bin/init.ssmagent" stop
rm -rf "$dir"
EOT

chmod 755 "$inst/bin/ssmagent" "$inst/bin/init.ssmagent" "$inst/bin/remove-ssmagent" || exit 1
"$inst/bin/init.ssmagent" start
