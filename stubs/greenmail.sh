#!/bin/sh
# SMTP server for runs by hand: GreenMail standalone from Maven Central on this machine,
# SMTP on 3025 and POP3 on 3110 (any user, any password); its API moved to 8025 off the REST port 8080.
cd "$(dirname "$0")/.." || exit 1
[ -f target/stubs/greenmail-standalone-1.6.15.jar ] ||
  mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target/stubs
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.hostname=127.0.0.1 \
  -Dgreenmail.auth.disabled -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
  -jar target/stubs/greenmail-standalone-1.6.15.jar
