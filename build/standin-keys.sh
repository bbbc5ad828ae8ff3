#!/usr/bin/env bash
# Key pair of the stand-in server (stubs/server), run by Maven at generate-resources:
# a self-signed certificate for every name in stubs/hosts (target/standin/server.p12, served on
# 443) and a trust store holding only that certificate (target/standin/trust.p12, given to the
# client JVM as javax.net.ssl.trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/standin
[ -f $d/trust.p12 ] && [ $d/trust.p12 -nt stubs/hosts ] && exit 0
mkdir -p $d
rm -f $d/server.p12 $d/trust.p12 $d/server.cer
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
  -ext "SAN=$san" -storetype PKCS12 -keystore $d/server.p12 -storepass standin -keypass standin
keytool -exportcert -rfc -alias standin -keystore $d/server.p12 -storepass standin -file $d/server.cer
keytool -importcert -noprompt -alias standin -file $d/server.cer -storetype PKCS12 -keystore $d/trust.p12 -storepass standin
