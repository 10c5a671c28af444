#!/bin/sh
# Stand-in for the account book's server: makes its self-signed certificate (keystore.jks) and a
# truststore holding it (truststore.jks) in the given directory, password changeit, if missing.
set -e
d="$1"
mkdir -p "$d"
if [ ! -f "$d/keystore.jks" ]; then
	rm -f "$d/truststore.jks"
	keytool -genkeypair -noprompt -storetype JKS -keystore "$d/keystore.jks" -storepass changeit -keypass changeit \
		-alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.accountbook.example" \
		-ext "SAN=dns:www.app-service.example,dns:www.accountbook.example,dns:www.app.example"
fi
if [ ! -f "$d/truststore.jks" ]; then
	keytool -exportcert -rfc -keystore "$d/keystore.jks" -storepass changeit -alias server -file "$d/server.cer"
	keytool -importcert -noprompt -storetype JKS -keystore "$d/truststore.jks" -storepass changeit \
		-alias server -file "$d/server.cer"
fi
