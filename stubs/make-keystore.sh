#!/bin/bash
# Makes the PKCS12 keystore of the operator stand-in (OperatorStub.java): one self-signed key pair whose
# certificate names every host of the hosts file next to this script. The same file is the app JVM's
# javax.net.ssl.trustStore (a JDK client trusts the certificate of a key entry found in a trust store).
# Usage: make-keystore.sh <keystore.p12> <storepass>    (does nothing if the keystore already exists)
set -e
[ $# -eq 2 ] || { echo "usage: $0 <keystore.p12> <storepass>" >&2; exit 1; }
[ -e "$1" ] && exit 0
san=$(awk '{ printf "%sdns:%s", sep, $2; sep = "," }' "$(dirname "$0")/hosts")
mkdir -p "$(dirname "$1")"
keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass "$2" -alias operator-stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=operator-stub" -ext "SAN=$san" -noprompt
