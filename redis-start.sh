#!/usr/bin/env bash
# Starts Debian's redis-server on 127.0.0.1: a standalone server on 6379 and a three-master cluster on
# 7000-7002. A server that already answers is left alone.
set -e
dir=${REDIS_DIR:-/tmp/valvadex-redis}
for port in 6379 7000 7001 7002; do
  redis-cli -p $port ping >/dev/null 2>&1 && continue
  cluster=
  [ $port = 6379 ] || cluster="--cluster-enabled yes --cluster-config-file nodes.conf"
  mkdir -p $dir/$port
  redis-server --bind 127.0.0.1 --port $port --dir $dir/$port --daemonize yes --save '' --appendonly no $cluster
done
for port in 6379 7000 7001 7002; do
  until redis-cli -p $port ping >/dev/null 2>&1; do sleep 0.1; done
done
if redis-cli -p 7000 cluster info | grep -q cluster_slots_assigned:0; then
  redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
fi
for port in 7000 7001 7002; do
  until redis-cli -p $port cluster info | grep -q cluster_state:ok; do sleep 0.2; done
done
