#!/usr/bin/env bash
# Stand-in key material for the remote node and room unit stand-ins, made with keytool.
# One test CA ("Room Unit Test CA") issues: the app's key (alias = the app's node uuid), the room
# unit's key (CN = its uuid) and the remote node's key (CN = localhost). Every password is
# "password". truststore.p12 holds the CA certificate. Run from this folder.
set -euo pipefail
APP_UUID=${APP_UUID:-6a1c5f7e-1d2b-4c3a-9e8f-0a1b2c3d4e5f}
DEVICE_UUID=${DEVICE_UUID:-3f2e1d0c-b9a8-4765-8432-10fedcba9876}
PW=password
KT="keytool -storetype PKCS12 -storepass $PW -keypass $PW"
rm -f ./*.p12 ./*.pem
$KT -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 9000 \
  -dname "CN=Room Unit Test CA" -ext bc:c
$KT -exportcert -rfc -keystore ca.p12 -alias ca -file ca.pem
$KT -importcert -noprompt -keystore truststore.p12 -alias ca -file ca.pem
issue() { # store alias cn
  $KT -genkeypair -keystore "$1" -alias "$2" -keyalg RSA -keysize 2048 -validity 9000 -dname "CN=$3"
  $KT -certreq -keystore "$1" -alias "$2" -file req.pem
  $KT -gencert -keystore ca.p12 -alias ca -infile req.pem -outfile cert.pem -validity 9000 -rfc
  $KT -importcert -noprompt -keystore "$1" -alias ca -file ca.pem
  $KT -importcert -noprompt -keystore "$1" -alias "$2" -file cert.pem
  rm -f req.pem cert.pem
}
issue app.p12 "$APP_UUID" "$APP_UUID"
issue device.p12 device "$DEVICE_UUID"
issue node.p12 node localhost
rm -f ca.pem ca.p12
