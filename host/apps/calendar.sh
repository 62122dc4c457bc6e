# The calendar back end (019_calendar): Spring, Jersey 1 and Hibernate 4.2 in one web archive under /calendar-backend.
war calendar-backend.war 019_calendar \
  "com/raltarel/qp/calendar com/raltarel/qp/api/connectors/dto com/raltarel/qp/api/util com/raltarel/qp/core/aaa/util com/raltarel/qp/core/aaa/exception com/raltarel/qp/core/aaa/shiro com/raltarel/qp/common/utf8" \
  "spring-aop-*.jar spring-beans-*.jar spring-context-*.jar spring-core-*.jar spring-expression-*.jar spring-jdbc-*.jar spring-orm-*.jar spring-tx-*.jar spring-web-*.jar
   jersey-*.jar jackson-*.jar jettison-*.jar
   hibernate-core-*.jar hibernate-entitymanager-*.jar hibernate-ehcache-*.jar hibernate-commons-annotations-*.jar antlr-2*.jar dom4j-*.jar javassist-3.18*.jar
   ehcache-core-*.jar aspectjweaver-*.jar shiro-core-*.jar shiro-web-*.jar commons-beanutils-*.jar
   cometd-java-server-*.jar cometd-java-common-*.jar bayeux-api-*.jar jetty-util-7*.jar jetty-continuation-*.jar jetty-jmx-*.jar joda-time-*.jar"
