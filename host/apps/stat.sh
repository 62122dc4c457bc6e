# The statistics server (034_stat with its message library 035_stat): Spring, Jersey 1 and Spring JDBC in one web
# archive under /stat (callers post to /stat/message/), with the Kettle stand-in of stubs/.
war stat.war 034_stat \
  "com/raltarel/qp/stat org/pentaho" \
  "spring-aop-*.jar spring-beans-*.jar spring-context-*.jar spring-core-*.jar spring-expression-*.jar spring-jdbc-*.jar spring-jms-*.jar spring-tx-*.jar spring-web-*.jar
   jersey-core-*.jar jersey-server-*.jar jersey-servlet-*.jar jersey-spring-*.jar
   jackson-annotations-2*.jar jackson-core-2*.jar jackson-databind-2*.jar jackson-jaxrs-base-2*.jar jackson-jaxrs-json-provider-2*.jar jackson-module-jaxb-annotations-2*.jar
   joda-time-*.jar commons-lang-2*.jar sysout-over-slf4j-*.jar"
