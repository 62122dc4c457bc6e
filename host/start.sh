#!/usr/bin/env bash
# Builds the program, unpacks and configures WildFly under target/ and starts it in the foreground on 127.0.0.1
# with standalone-full.xml and every deployable in target/deploy/.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mvn -B -q -DskipTests package
host/package.sh
export JBOSS_HOME="$root/target/wildfly-26.1.3.Final"
export QP_HOME="$root/qp_home/"
# five applications with their own Spring, Hibernate and JAX-RS stacks need more than the default 512m heap and 256m metaspace
export JBOSS_JAVA_SIZING="-Xms256m -Xmx3g -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=1g"
if [ ! -f "$JBOSS_HOME/.qp-configured" ]; then
  for cli in "$root"/host/configure.cli "$root"/host/apps/*.cli; do
    [ -e "$cli" ] && "$JBOSS_HOME/bin/jboss-cli.sh" --file="$cli"
  done
  touch "$JBOSS_HOME/.qp-configured"
fi
rm -f "$JBOSS_HOME"/standalone/deployments/*.{ear,war,jar}*
[ -d target/deploy ] && cp -r target/deploy/. "$JBOSS_HOME/standalone/deployments/"
# Requests are answered while the server boots (not held until all is deployed): the applications call each
# other over HTTP while they deploy.
exec "$JBOSS_HOME/bin/standalone.sh" -c standalone-full.xml -b 127.0.0.1 -bmanagement 127.0.0.1 --graceful-startup=false
