# The central queue agent (027_jiql): Spring, RESTEasy 2 (REST under /rest), CometD 2 (/events) and Hibernate 4.2 in one
# web archive under the context root "/" (jiql.war); agent.id=central (host/apps/agent.cli).
# The language servlet (/lang) reads the common texts (commonMessages of 004) before the agent's own (jiqlMessages).
mkdir -p "$stagedir/jiql.war/WEB-INF/classes" && cp 004_raltarel/src/main/resources/commonMessages.properties "$stagedir/jiql.war/WEB-INF/classes/"
war jiql.war 027_jiql \
  "com/sun/media com/raltarel/qp/api com/raltarel/qp/cache com/raltarel/qp/client/common com/raltarel/qp/cms/api
   com/raltarel/qp/cms/util/image com/raltarel/qp/common/utf8 com/raltarel/qp/common/websocket com/raltarel/qp/constants
   com/raltarel/qp/core/aaa com/raltarel/qp/core/agent com/raltarel/qp/core/api com/raltarel/qp/core/appointment
   com/raltarel/qp/core/common com/raltarel/qp/core/connection com/raltarel/qp/core/connectors com/raltarel/qp/core/domain
   com/raltarel/qp/core/dto com/raltarel/qp/core/fm com/raltarel/qp/core/lang com/raltarel/qp/core/registry
   com/raltarel/qp/core/resolver com/raltarel/qp/core/restproxy com/raltarel/qp/core/servlet com/raltarel/qp/core/util
   com/raltarel/qp/core/websocket com/raltarel/qp/core/widget com/raltarel/qp/core/xml com/raltarel/qp/exception
   com/raltarel/qp/stat com/raltarel/qp/util com/raltarel/qp/jiql" \
  "spring-aop-*.jar spring-beans-*.jar spring-context-[0-9]*.jar spring-context-support-*.jar spring-core-*.jar spring-expression-*.jar
   spring-jdbc-*.jar spring-orm-*.jar spring-tx-*.jar spring-web-[0-9]*.jar spring-webmvc-[0-9]*.jar aspectjweaver-*.jar
   resteasy-jaxrs-2*.jar resteasy-spring-2*.jar jaxrs-api-2*.jar scannotation-*.jar jcip-annotations-*.jar
   jackson-annotations-2*.jar jackson-core-2*.jar jackson-databind-2*.jar jackson-jaxrs-base-2*.jar jackson-jaxrs-json-provider-2*.jar jackson-module-jaxb-annotations-2*.jar
   jackson-core-asl-*.jar jackson-mapper-asl-*.jar jackson-jaxrs-1*.jar jackson-xc-*.jar
   hibernate-core-*.jar hibernate-entitymanager-*.jar hibernate-commons-annotations-*.jar antlr-2*.jar dom4j-*.jar javassist-3.18*.jar
   ehcache-core-*.jar shiro-core-*.jar shiro-web-*.jar commons-beanutils-*.jar commons-lang-2*.jar commons-io-*.jar commons-codec-*.jar
   commons-collections-*.jar commons-configuration-*.jar commons-httpclient-*.jar httpclient-*.jar httpcore-*.jar
   cometd-java-server-*.jar cometd-java-common-*.jar bayeux-api-*.jar jetty-util-7*.jar jetty-continuation-*.jar jetty-jmx-*.jar
   netty-3*.jar bson4jackson-*.jar hornetq-*.jar joda-time-*.jar jsoup-*.jar gson-*.jar json-2*.jar json-simple-*.jar"
