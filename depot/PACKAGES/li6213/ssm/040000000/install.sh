#!/bin/sh
# Installs the SSM agent stand-in (stubs/ssmagent) from this bundle into INST_PATH, with its patch
# manager bin/patchman and log/patch.log, and starts it on CONF_UDPPORT. Arguments: the bundle's |PARAMS|, NAME=value words such as INST_PATH=/opt/ssm.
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

cat > "$inst/bin/patchman" <<'EOT'
#!/bin/sh
# patchman -i FILE installs the patch named in FILE, -r NAME removes patch NAME, -l logs the list.
# The installed patches are listed in cfg/patches, one a line; each action is logged in log/patch.log.
dir=$(cd "$(dirname "$0")/.." && pwd)
list="$dir/cfg/patches"
log="$dir/log/patch.log"
touch "$list"
stamp=$(date '+%Y-%m-%d %H:%M:%S')
case "$1" in
    -i)
        name=$(head -n 1 "$2" 2>/dev/null)
        if [ -z "$name" ]; then
            echo "$stamp [E] cannot read patch file $2" >> "$log"
            exit 1
        fi
        grep -qxF "$name" "$list" || echo "$name" >> "$list"
        echo "$stamp [I] installed patch $name" >> "$log"
        ;;
    -r)
        if ! grep -qxF "$2" "$list"; then
            echo "$stamp [E] patch $2 is not installed" >> "$log"
            exit 1
        fi
        grep -vxF "$2" "$list" > "$list.new"
        mv "$list.new" "$list"
        echo "$stamp [I] removed patch $2" >> "$log"
        ;;
    -l)
        echo "$stamp [I] installed patches: $(tr '\n' ' ' < "$list")" >> "$log"
        ;;
    *)
        echo "usage: patchman -i FILE | -r NAME | -l" >&2
        exit 2
        ;;
esac
EOT
echo "$(date '+%Y-%m-%d %H:%M:%S') [I] ssmagent 4.0.0 installed in $inst" >> "$inst/log/patch.log"

chmod 755 "$inst/bin/ssmagent" "$inst/bin/init.ssmagent" "$inst/bin/remove-ssmagent" "$inst/bin/patchman" || exit 1
"$inst/bin/init.ssmagent" start
