#!/bin/bash
# Makes the stand-in server's key pair for every host name in stubs/hosts, and a trust store
# holding its certificate for the test JVM. Nothing secret is committed.
set -e
cd "$(dirname "$0")/.."
D=target/stub-tls
[ -f $D/trust.jks ] && [ $D/trust.jks -nt stubs/hosts ] && exit 0
rm -rf $D && mkdir -p $D
SAN=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' stubs/hosts)
keytool -genkeypair -keystore $D/server.jks -storepass changeit -keypass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=${SAN%,}" >/dev/null 2>&1
keytool -exportcert -keystore $D/server.jks -storepass changeit -alias stub -file $D/stub.crt >/dev/null 2>&1
keytool -importcert -noprompt -keystore $D/trust.jks -storepass changeit -alias stub -file $D/stub.crt >/dev/null 2>&1
