#!/usr/bin/env bash
# The stand-in backend's certificate (stubs/): run by the build (pom.xml, generate-test-resources).
# Writes under $1 (target/stubs): stand-in.p12 (a self-signed key for every *.example host the app
# calls, t.me and the other hosts listed below), truststore.p12 (that certificate alone, which the test run trusts through
# -Djavax.net.ssl.trustStore) and a first hosts file (the run's -Djdk.net.hosts.file; the stand-in
# rewrites it with its own address when it starts). Kept between builds; a changed host list renews it.
set -euo pipefail
D=${1:?target/stubs}
mkdir -p "$D"
HOSTS="api-server.example api.example app.example tryon.example render.example media.example \
reference.example invite.example studio.example studio-api.example studios-api.example \
studio-backend.example crm.example garage-api.example vehicle-api.example service.example \
orders.service.example journal.example handbook.example t.me vpic.nhtsa.dot.gov"
# a changed host list (an area added a host) renews the certificate and the hosts file
if [ "$(cat "$D/host-names" 2>/dev/null)" != "$HOSTS" ]; then rm -f "$D/truststore.p12" "$D/hosts"; fi
[ -f "$D/hosts" ] || { echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$D/hosts"
echo "$HOSTS" > "$D/host-names"
[ -f "$D/truststore.p12" ] && exit 0
rm -f "$D/stand-in.p12" "$D/stand-in.pem"
san="dns:*.example"; for h in $HOSTS; do san="$san,dns:$h"; done
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=InUCar stand-in" -ext "SAN=$san" \
  -keystore "$D/stand-in.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in >/dev/null 2>&1
keytool -exportcert -rfc -alias stand-in -keystore "$D/stand-in.p12" -storepass stand-in \
  -file "$D/stand-in.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stand-in -file "$D/stand-in.pem" \
  -keystore "$D/truststore.p12" -storetype PKCS12 -storepass stand-in >/dev/null 2>&1
