#!/bin/bash
# Starts TangoTest and the stand-ins in the background, then the adapter in the foreground, all
# without a Tango database. Build first: mvn -q package -DskipTests
cd "$(dirname "$0")"
CP=target/classes:$(cat target/classpath.txt)
DFS_FILE=${DFS_FILE:-target/data_format_server.txt}
trap 'kill $(jobs -p) 2>/dev/null' EXIT

/usr/lib/tango/TangoTest test -nodb -dlist sys/tg_test/1 -ORBendPoint giop:tcp:localhost:10001 &
java -cp "$CP" -DOAPort=10002 -Dfile="$DFS_FILE" standin.DataFormatServerStandIn dfs -nodb -dlist test/dfs/0 &
java -cp "$CP" -DOAPort=10003 -Dfile=stubs/status_server.txt standin.StatusServerStandIn status -nodb -dlist test/status_server/0 &
for port in 10001 10002 10003; do
    until (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null; do sleep 0.5; done
done

java -cp "$CP" -DOAPort=10004 hzg.wpn.nexus.tango.DataFormatAdapter adapter -nodb \
    -dlist test/adapter/status_server,test/adapter/predator,test/adapter/tg_test,test/adapter/manual
