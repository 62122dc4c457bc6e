# The notification service (001_com): Spring (JMS listener, Quartz appointment jobs), Jersey 1 (/rest/reload) and the
# test-message servlets under /notification-service; the notification admin JSON servlets (032_servlet) under /notification-admin.
war notification-service.war 001_com \
  "com/raltarel/qp/notification/client com/raltarel/qp/notification/integration com/raltarel/qp/notification/server
   com/raltarel/qp/api/connectors/dto com/raltarel/qp/api/event com/raltarel/qp/api/appointment com/raltarel/qp/api/customer
   com/raltarel/qp/core/common qa/com/qtel za/co/renvovio" \
  "spring-aop-*.jar spring-beans-*.jar spring-context-*.jar spring-core-*.jar spring-expression-*.jar spring-jms-*.jar spring-tx-*.jar
   spring-web-4*.jar quartz-*.jar
   jersey-*.jar asm-3*.jar jsr311-api-*.jar jackson-core-asl-*.jar jackson-mapper-asl-*.jar jackson-jaxrs-1*.jar jackson-xc-*.jar jettison-*.jar
   cometd-java-client-*.jar cometd-java-common-*.jar bayeux-api-*.jar jetty-client-7*.jar jetty-http-7*.jar jetty-io-7*.jar jetty-util-7*.jar
   netty-*.jar httpclient-*.jar httpcore-*.jar commons-configuration-*.jar commons-lang-*.jar commons-codec-*.jar
   gson-*.jar joda-time-*.jar json-2*.jar json-simple-*.jar qrgen-*.jar core-3*.jar javase-3*.jar"
war notification-admin.war 032_servlet \
  "com/raltarel/qp/notification/json com/raltarel/qp/json/model" \
  "jackson-databind-*.jar jackson-core-2*.jar jackson-annotations-*.jar"
