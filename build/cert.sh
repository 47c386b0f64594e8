#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate (backend.example, maps.googleapis.com) and a
# trust store that holds it, for the JVM flags that point the app at the server (README).
set -euo pipefail
cd target
[ -f stub-trust.p12 ] && exit 0
rm -f stub-server.p12 stub.cer
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
    -ext SAN=dns:backend.example,dns:maps.googleapis.com -keystore stub-server.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore stub-server.p12 -storepass changeit -file stub.cer
keytool -importcert -noprompt -alias stub -file stub.cer -keystore stub-trust.p12 -storetype PKCS12 \
    -storepass changeit
