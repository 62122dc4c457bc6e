# The central server (003 with its libraries 002, 008-016, 020-022, 025, 029, the REST parts 017, 023, 024, 033 and the JSON
# servlets 018, 026, 028): EAR qSystem with the EJB module qp-central-core-ejb, the mobile API 030/031 as EJB module mobile-ejb
# (both REST applications are named JerseyRestServiceBootstrapper), the REST web module under /qsystem/rest, the surface editor
# REST module (033) and the JSF surface explorer (036, with the RichFaces stand-ins; its helpers the EJB module leaves out),
# whose message bundles go to lib/qp-surface-messages.jar for the EJB module's bundle loader; the default
# customer connector as EAR customCustomerDb with EJB module customerdbintegration.
ear qSystem.ear 003_raltarel/src/main/application \
  "shiro-core-*.jar shiro-web-*.jar commons-beanutils-*.jar commons-lang-2*.jar commons-io-*.jar commons-codec-*.jar
   commons-collections-*.jar commons-configuration-*.jar commons-fileupload-*.jar commons-validator-*.jar commons-digester-*.jar commons-jxpath-*.jar
   axis-1*.jar axis-jaxrpc-*.jar axis-saaj-*.jar axis-wsdl4j-*.jar commons-discovery-*.jar
   netty-3*.jar joda-time-*.jar jsoup-*.jar bson4jackson-*.jar eventservice-*.jar gwteventservice-*.jar ehcache-core-*.jar
   jersey-client-1*.jar jersey-core-1*.jar hornetq-core-client-*.jar hornetq-commons-*.jar hornetq-server-*.jar hornetq-journal-*.jar bcprov-*.jar bcpkix-*.jar
   enunciate-core-annotations-*.jar gwt-servlet-*.jar hessian-*.jar" \
  'ejb qp-central-core-ejb.jar 003_raltarel "com/lorroro com/qmino com/raltarel net/sourceforge" \
     "com/raltarel/qp/jiql com/raltarel/qp/calendar com/raltarel/qp/notification com/raltarel/qp/mobile com/raltarel/qp/customer/integration
      com/raltarel/qp/stat/BranchEventManagerBean* com/raltarel/qp/stat/Failed* com/raltarel/qp/stat/StatManager* com/raltarel/qp/stat/calculation com/raltarel/qp/stat/db com/raltarel/qp/stat/journey com/raltarel/qp/stat/kettle
      com/raltarel/qp/stat/logging com/raltarel/qp/stat/messages com/raltarel/qp/stat/monitoring com/raltarel/qp/stat/resources
      com/raltarel/qp/stat/schedule com/raltarel/qp/stat/shared com/raltarel/qp/stat/util com/raltarel/qp/common/client com/raltarel/qp/common/shared com/raltarel/q/common
      com/raltarel/q/aaaconfig com/raltarel/q/system com/raltarel/q/administration/client com/raltarel/q/administration/server
      com/raltarel/q/administration/servlet com/raltarel/q/administration/shared com/raltarel/qp/surfaceexplorer/web com/raltarel/qp/surfaceexplorer/util/LocaleAjaxViewHandler*
      com/raltarel/qp/surfaceexplorer/util/MessageUtil* com/raltarel/qp/surfaceexplorer/util/DeviceScreenSizeComparator* com/raltarel/qp/surfaceexplorer/util/scheduling"' \
  'ejb mobile-ejb.jar - "com/raltarel/qp/mobile" ""' \
  'war qp-central-rest.war 023_connectors "" "" ' \
  'earwar surfaceeditor.war 033_simple ""' \
  'earwar surfaceexplorer.war 036_surfaceexplorer "com/raltarel/qp/surfaceexplorer/web com/raltarel/qp/surfaceexplorer/util/LocaleAjaxViewHandler*
     com/raltarel/qp/surfaceexplorer/util/MessageUtil* com/raltarel/qp/surfaceexplorer/util/DeviceScreenSizeComparator*
     com/raltarel/qp/surfaceexplorer/util/scheduling org/ajax4jsf org/richfaces"' \
  'jar cf "$into/lib/qp-surface-messages.jar" -C 033_simple/src/main/resources . -C 036_surfaceexplorer/src/main/resources .' \
  'cp "${QP_EAR_MODULES:-$root/target/ear-modules}"/*.war "$into/" && cp "${QP_EAR_MODULES:-$root/target/ear-modules}"/lib/*.jar "$into/lib/"'
ear customCustomerDb.ear 003_raltarel/src/main/application-customer "" \
  'ejb customerdbintegration.jar - "com/raltarel/qp/customer/integration com/raltarel/qp/customer/export/CustomerPropertiesUtil*.class com/raltarel/qp/api/customer
     com/raltarel/qp/api/connectors/dto com/raltarel/qp/exception" ""'
