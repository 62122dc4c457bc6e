/*
 * Starts with the container as a singleton and, in its post-construct callback, runs the inherited
 * application initialization for the journey application. It gives the base class the central
 * system manager and sends initial data creation to the injected journey data maker. It also
 * exposes that bean so upgrade steps can reach it.
 */
package com.raltarel.qp.surfaceexplorer.init;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Singleton
@Startup
public class CustomerJourneyApplicationInitManagerSingleton extends ApplicationInitManager {

   @EJB
   private CentralSystemManager centralSystemManager;

   @EJB
   private CustomerJourneyDataMaker customerJourneyDataMaker;

   @PostConstruct
   public void init() {
      try {
         // A QException is only logged, so a failed initialization does not stop the bean from
         // deploying.
         initApplication(DefaultApplication.JOURNEY);
      } catch (QException e) {
         log.error("Init failed", QException.getQPStackTrace(e));
      }
   }

   @Override
   public void createInitData(Application application) throws QException {
      customerJourneyDataMaker.makeInitData();
   }

   @Override
   protected SystemManager getSystemManager() {
      return centralSystemManager;
   }

   public CustomerJourneyDataMaker getCustomerJourneyDataMaker() {
      return customerJourneyDataMaker;
   }
}
