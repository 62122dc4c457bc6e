package com.raltarel.qp.common.client;

import com.google.gwt.activity.shared.ActivityManager;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.HeadElement;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.event.shared.UmbrellaException;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.client.ui.Footer;
import com.raltarel.q.common.client.ui.HeaderDefaultPresenter;
import com.raltarel.q.common.client.ui.HeaderPresenter;
import com.raltarel.q.common.client.ui.QMenuItem;
import com.raltarel.q.common.gwt.language.QLanguage;

import javax.validation.constraints.NotNull;

/**
 * CommonEntryPoint is the super class for all QP entrypoints
 * 
 * 
 */
public abstract class CommonEntryPoint implements EntryPoint {

  private static final boolean PRINT_STACK_TRACE_IN_UI = false;
  
  private String themeName;
  
  private HeaderPresenter.View headerView;
  private IsWidget footerPanelWidget;

  public CommonEntryPoint() {
    // Uses the theme "clean".
    this("clean");
  }
  
  public CommonEntryPoint(String themeName) {
    this.themeName = themeName;
    // The root layout is created here, before onModuleLoad, so subclasses can use getContentPanel
    // in their constructor or in onLoad.
    RootLayoutPresenterFactory.initialize(new RootLayoutView(GlobalClientBundle.INSTANCE.commonCss()));
  }
  
  protected void setHeaderView(HeaderPresenter.View headerView) {
    this.headerView = headerView;
  }
  
  protected void setFooterWidget(IsWidget widget) {
    this.footerPanelWidget = widget;
  }
  
  protected AcceptsOneWidget getContentPanel() {
    // Valid only after a constructor has initialized the presenter factory.
    return RootLayoutPresenterFactory.getPresenter().getView().getContentPanel();
  }

  /**
   * Called when this entry point is loaded
   */
  @Override
  public final void onModuleLoad() {
    // E.g. themeName "clean" loads "gwt/clean/clean.css", or "gwt/clean/clean_rtl.css" for a
    // right-to-left locale.
    injectThemeStyle();

    // Both bundles are injected after the theme link has been appended.
    GlobalClientBundle.INSTANCE.themeCss().ensureInjected();
    GlobalClientBundle.INSTANCE.commonCss().ensureInjected();

    // call the subclasses onLoad method
    onLoad();

    // add the root layout to the root layout panel
    RootLayoutPresenter layoutPresenter = RootLayoutPresenterFactory.getPresenter();
    // Header and footer are read only after onLoad, so setHeaderView, setFooterWidget, initHeader
    // and initFooter must be called from onLoad; later calls do not reach the layout. Unset values
    // are passed on as null.
    layoutPresenter.setHeaderView(headerView);
    layoutPresenter.setFooterView(footerPanelWidget);
    
    // The layout is attached last, once header and footer are in place.
    RootLayoutPanel.get().add(layoutPresenter.getView());
  }

  /** 
   * to display real cause of errors we need to get the throwable wrapped by them 
   * @param e
   * @return
   */

  private static String ensureNotUmbrellaError(@NotNull Throwable e) {
      StringBuffer traces = new StringBuffer();
      for (Throwable th : ((UmbrellaException) e).getCauses()) {
          if (th instanceof UmbrellaException) {
              traces.append(ensureNotUmbrellaError(th));
          } else {
              traces.append(printStackTrace(th));
          }
      }
      return traces.toString();
  }

  private static String printStackTrace(Throwable th) {
      StringBuffer s = new StringBuffer();
      StackTraceElement[] trace = th.getStackTrace();
      for (StackTraceElement traceElement : trace)
        s.append("\tat " + traceElement);
      /* Print our stack trace */
      Throwable ourCause = th.getCause();
      if (ourCause != null) {
          s.append(printStackTrace(ourCause));
      }
      return s.toString();
  }
  
  protected abstract void onLoad();

  private void injectThemeStyle() {
    String styleSheet = "gwt/" + themeName + "/" + themeName + (LocaleInfo.getCurrentLocale().isRTL() ? "_rtl.css" : ".css");
    LinkElement linkElem = Document.get().createLinkElement();
    linkElem.setRel("stylesheet");
    linkElem.setType("text/css");
    // Resolved against the module base URL, not the host page URL.
    linkElem.setHref(GWT.getModuleBaseURL() + styleSheet);
    // Appended at the end of the head element.
    getHeadElement().appendChild(linkElem);
  }

  /**
   * $doc is the host page document; the first head element is used.
   */
  private native HeadElement getHeadElement() /*-{
    return $doc.getElementsByTagName("head")[0];
  }-*/;

  /**
   * Initialize the place handling event bus and start the history change observation
   * @param activityMapper
   * @param eventBus
   * @param placeHistoryMapper
   * @param placeController
   * @param startingPlace
   * @return the created place history handler
   */
  protected PlaceHistoryHandler initPlaceHandling(ActivityMapper activityMapper, 
      EventBus eventBus, 
      PlaceHistoryMapper placeHistoryMapper,
      PlaceController placeController,
      Place startingPlace) {
    // Start ActivityManager for the main widget with our ActivityMapper
    ActivityManager activityManager = new ActivityManager(activityMapper, eventBus);
    // Activities are shown in the root layout content panel created by the constructor.
    activityManager.setDisplay(getContentPanel());

    // Start PlaceHistoryHandler with our PlaceHistoryMapper
    PlaceHistoryHandler historyHandler = new PlaceHistoryHandler(placeHistoryMapper);

    // This is required to enable browser history back and forth navigation support and to show the starting place.
    historyHandler.register(placeController, eventBus, startingPlace);
    // Nothing is shown until the caller invokes handleCurrentHistory() on the returned handler;
    // the starting place applies when the history token maps to no place.
    return historyHandler;
  }
  
  /**
   * Creates and sets the header view to the given parameters language, app name and the menu items
   * @param placeController
   * @param eventBus
   * @param applicationName
   * @param menuItems
   * @param language for all languages in the menu
   */
  protected void initHeader(PlaceController placeController, EventBus eventBus, String applicationName, QMenuItem[] menuItems, QLanguage language) {
    HeaderPresenter header = new HeaderDefaultPresenter(placeController);
    final HeaderPresenter.View headerView = header.createView(eventBus, language, applicationName, menuItems);
    String currentUsername = language.get("userdata.username");
    // The language echoes the key when no user name is set, and then no current user is shown.
    if (!"userdata.username".equals(currentUsername)) {
        headerView.setCurrentUser(currentUsername);
    }
    // Only stores the view; it reaches the layout only when called from onLoad.
    setHeaderView(headerView);
    // The application name is used untranslated as the window title.
    Window.setTitle(applicationName);
  }
  
  /**
   * Method to initialize the footer
   * 
   * @param language
   */
  protected void initFooter(QLanguage language, EventBus eventBus) {
    // Takes effect only when called from onLoad, like initHeader.
    setFooterWidget(new Footer(language, eventBus));
  }

}
