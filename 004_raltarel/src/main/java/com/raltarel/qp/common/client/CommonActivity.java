/*
 * Gives activities a delayed loading spinner. start schedules a one-shot timer, then passes
 * subclasses a wrapped panel through onStart. When the subclass first sets a widget on the
 * wrapper, a flag is raised. If the timer fires after 1500 ms and the flag is still down, the
 * shared spinner is placed in the real panel instead.
 */
package com.raltarel.qp.common.client;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;

/**
 * A super class to handle delayed spinner and global features
 * 
 * 
 */
public abstract class CommonActivity implements Activity {
  
  /**
   * Catches setWidget so the activity notes that its own view arrived, then forwards the widget to
   * the real panel.
   */
  private class PanelWrapper implements AcceptsOneWidget {
    
    private AcceptsOneWidget originalPanel;
    
    public PanelWrapper(AcceptsOneWidget originalPanel) {
      this.originalPanel = originalPanel;
    }
    
    @Override
    public void setWidget(IsWidget widget) {
      onActivityHasSetView();
      originalPanel.setWidget(widget);
    }
    
  }
  
  /**
   * Never reset to false, so if start runs again on the same instance, the spinner is not shown
   * again.
   */
  private boolean hasActivitySetView = false;
  
  private void onActivityHasSetView() {
    hasActivitySetView = true;
  }

  /**
   * @see com.google.gwt.activity.shared.Activity#mayStop()
   */
  @Override
  public String mayStop() {
    return null;
  }

  /**
   * @see com.google.gwt.activity.shared.Activity#onCancel()
   */
  @Override
  public void onCancel() {
    // Default implementation is no-op
  }

  /**
   * @see com.google.gwt.activity.shared.Activity#onStop()
   */
  @Override
  public void onStop() {
    // Default implementation is no-op
  }

  private static final int millisBeforeDisplayingProgress = 1500;

  /**
   * One static spinner is shared by every activity, so showing it in one panel takes it out of any
   * other panel.
   */
  private static SpinnerWidget spinnerWidget = new SpinnerWidget();

  public final void start(final AcceptsOneWidget panel, EventBus eventBus) {
    Timer progressTimer = new Timer() {
      @Override
      public void run() {
        if (!hasActivitySetView) {
          // Uses the unwrapped panel, so showing the spinner does not count as the activity's
          // view.
          panel.setWidget(spinnerWidget);
        }
      }
    };
    // Scheduled before onStart, so a subclass that sets its view during onStart raises the flag
    // before the timer can fire. The timer is not cancelled, and a view set after the spinner
    // appears replaces it.
    progressTimer.schedule(millisBeforeDisplayingProgress);
    onStart(new PanelWrapper(panel), eventBus);
  }

  /**
   * Subclasses reimplement this method to do their own startup
   */
  public abstract void onStart(AcceptsOneWidget panel, EventBus eventBus);
}
