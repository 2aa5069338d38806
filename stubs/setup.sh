#!/usr/bin/env bash
# Setup for the stand-in servers (stubs/publisher, stubs/station): makes, in OUT (default
# target/stubs), what a JVM needs to reach them instead of the real services:
#   hosts            every host the app names, and this machine's name, -> 127.0.0.1
#                    (or $STANDIN_ADDR, another loopback address, so that several trees run side by side)
#                    (-Djdk.net.hosts.file; other names then fail to resolve);
#                    "station.standin" -> the control-station stand-in ($STATION_ADDR, default
#                    127.0.0.2), the name tests look the station up by
#   cert.pem/key.pem self-signed certificate for those hosts (the publisher stand-in's https)
#   truststore.p12   a Java trust store holding it, password "standins"
#                    (-Djavax.net.ssl.trustStore, -Djavax.net.ssl.trustStorePassword)
# Usage: stubs/setup.sh [OUT]
set -euo pipefail
cd "$(dirname "$0")/.."
OUT="${1:-target/stubs}"
HOSTS="activation.service.example api.boxservice.example updates.example api.example
sync.media-service.example api.partner-service.example logs.example"
PASS=standins
ADDR="${STANDIN_ADDR:-127.0.0.1}"
STATION="${STATION_ADDR:-127.0.0.2}"

for tool in openssl keytool; do
    command -v "$tool" >/dev/null || { echo "setup.sh: $tool is missing (openssl / a JDK)" >&2; exit 1; }
done
mkdir -p "$OUT"

{ echo "127.0.0.1 localhost"; echo "::1 localhost"; for h in $HOSTS $(hostname); do echo "$ADDR $h"; done; echo "$STATION station.standin"; } > "$OUT/hosts"

if [ ! -s "$OUT/cert.pem" ] || [ ! -s "$OUT/key.pem" ]; then
    san=$(for h in $HOSTS localhost; do printf 'DNS:%s,' "$h"; done)IP:$ADDR
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=publisher stand-in" \
        -addext "subjectAltName=$san" -keyout "$OUT/key.pem" -out "$OUT/cert.pem" 2>/dev/null
    rm -f "$OUT/truststore.p12"
fi
if [ ! -s "$OUT/truststore.p12" ]; then
    keytool -importcert -noprompt -alias publisher-stand-in -file "$OUT/cert.pem" \
        -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1 || { echo "setup.sh: keytool failed" >&2; exit 1; }
fi
echo "stand-in setup in $OUT: hosts, cert.pem, key.pem, truststore.p12 (password $PASS)"
