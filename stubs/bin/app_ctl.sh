#!/bin/sh
# Stand-in for the controller's (ColDB) app_ctl.sh, a host program: "run" starts a listener on the port of
# ../conf/PC/GRPC/grpc_config.json (the bundled controller's ping connects there) and stays while it runs;
# "shutdown" stops it. Copy it to <server.home>/ColDB/bin.
cd "$(dirname "$0")" || exit 1
port=$(sed -n 's/.*"port" *: *\([0-9][0-9]*\).*/\1/p' ../conf/PC/GRPC/grpc_config.json | head -n 1)
case "$1" in
  run)
    perl -MIO::Socket::INET -e '$s = IO::Socket::INET->new(LocalAddr => "127.0.0.1", LocalPort => $ARGV[0], Listen => 5, ReuseAddr => 1) or die "port $ARGV[0]: $!\n"; close($c) while ($c = $s->accept);' "$port" >/dev/null 2>&1 &
    echo $! > controller.pid
    wait $!
    ;;
  shutdown)
    [ -f controller.pid ] && kill "$(cat controller.pid)" 2>/dev/null
    rm -f controller.pid
    ;;
  *)
    echo "usage: app_ctl.sh run|shutdown" >&2
    exit 2
    ;;
esac
