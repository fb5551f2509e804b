#!/usr/bin/env bash
# Makes the QR service stand-in's key and certificate (for api.qrserver.com), and a trust store of
# the JDK's own CAs plus that certificate, for the start and the tests. Nothing here is committed.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/qr
[ -f "$D/truststore.p12" ] && exit 0
mkdir -p "$D"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
keytool -genkeypair -alias qrserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.qrserver.com \
  -ext SAN=dns:api.qrserver.com -keystore "$D/qr-stub.p12" -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
keytool -exportcert -alias qrserver -keystore "$D/qr-stub.p12" -storepass changeit -file "$D/qr-stub.crt" >/dev/null 2>&1
keytool -importkeystore -srckeystore "$JAVA_HOME/lib/security/cacerts" -srcstorepass changeit \
  -destkeystore "$D/truststore.p12" -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
keytool -importcert -alias qrserver -file "$D/qr-stub.crt" -keystore "$D/truststore.p12" -storepass changeit -noprompt >/dev/null 2>&1
