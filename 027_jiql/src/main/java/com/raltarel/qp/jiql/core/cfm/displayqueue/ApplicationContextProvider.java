/*
 * Receives the Spring application context when the container sets up this bean and passes it to
 * the static AppContext.setApplicationContext.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextProvider implements ApplicationContextAware {
    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        AppContext.setApplicationContext(ctx);
    }

}
