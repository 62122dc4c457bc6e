/*
 * Keeps the VM's single registry of announced applications, keyed by applicationId, and pushes
 * each change to java.util.Observer subscribers. Each update passes the application as the
 * Observable and the action string as the argument. register replaces any entry with the same id
 * and notifies REGISTER again. unregister notifies only when an entry was actually removed. Both
 * collections are concurrent types.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VM-wide registry of the web applications that announce themselves. Subscribers are told of
 * each application with the action "REGISTER" or "UNREGISTER"; a new subscriber is first told
 * of the applications already registered.
 */
public class QPApplicationRegistry {

  private static final QPApplicationRegistry instance = new QPApplicationRegistry();

  /**
   * CopyOnWriteArrayList lets the notification loops iterate a snapshot, so adding a subscriber
   * during an update does not throw ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<Observer> subscribers = new CopyOnWriteArrayList<Observer>();

  private final Map<String, ApplicationObservable> applications = new ConcurrentHashMap<String, ApplicationObservable>();

  public static QPApplicationRegistry getInstance() {
    return instance;
  }

  public void registerSubscriber(Observer subscriber) {
    subscribers.add(subscriber);
    for (ApplicationObservable application : applications.values()) {
      // The replay runs on the caller's thread, after the subscriber has been added to the list.
      subscriber.update(application, "REGISTER");
    }
  }

  /**
   * Registers the application described by data, which holds at least "applicationId".
   */
  public void register(Map<String, Object> data) {
    ApplicationObservable application = new ApplicationObservable(data);
    // ConcurrentHashMap refuses null keys, so data without an applicationId throws
    // NullPointerException, and a non-String id throws ClassCastException. Either way nothing is
    // stored and no subscriber is notified.
    applications.put((String) application.get("applicationId"), application);
    notifySubscribers(application, "REGISTER");
  }

  public void unregister(String applicationId) {
    ApplicationObservable application = applications.remove(applicationId);
    if (application != null) {
      notifySubscribers(application, "UNREGISTER");
    }
  }

  private void notifySubscribers(ApplicationObservable application, String action) {
    for (Observer subscriber : subscribers) {
      subscriber.update(application, action);
    }
  }

  /**
   * The data of one registered application.
   */
  public static class ApplicationObservable extends Observable {

    private final Map<String, Object> data;

    public ApplicationObservable(Map<String, Object> data) {
      // The data is copied, so later changes to the caller's map do not show here. keys() returns
      // a live view of this copy.
      this.data = new HashMap<String, Object>(data);
    }

    public Object get(String key) {
      return data.get(key);
    }

    public Set<String> keys() {
      return data.keySet();
    }
  }
}
