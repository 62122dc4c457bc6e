package com.raltarel.qp.common.client;

/**
 * Responsible for creating an instance of {@link RootLayoutPresenter}.
 * 
 */
public class RootLayoutPresenterFactory {

	/**
	 * Set once by initialize and never reset, so the whole page shares one presenter.
	 */
	private static RootLayoutPresenterFactory INSTANCE;
	
	private RootLayoutPresenter rootLayoutPresenter;
	
	private RootLayoutPresenterFactory(RootLayoutPresenter rootLayoutPresenter) {
		this.rootLayoutPresenter = rootLayoutPresenter;
	}
	
	private RootLayoutPresenter getRootLayoutPresenter() {
		return rootLayoutPresenter;
	}
		
	/**
	 * Creates the RootLayoutPresenter instance.
	 * This method must be called before the <code>getPresenter</code> method.
	 * Second time this method is called an IllegalArgumentException is thrown.
	 * 
	 * @param rootLayoutView
	 * 						rootLayoutView
	 * @throws IllegalArgumentException
	 * 						if this method is called a second time.
	 */
	public static void initialize(RootLayoutPresenter.View rootLayoutView) {
		// A second call throws instead of replacing the presenter, so everything that called
		// getPresenter keeps the same instance and view.
		if (INSTANCE == null) {
			RootLayoutPresenter tmpPresenter = new RootLayoutPresenterImpl(rootLayoutView);			
			INSTANCE = new RootLayoutPresenterFactory(tmpPresenter);
		}
		
		else {
			throw new IllegalArgumentException("Already initialized. Do not touch me again!");
		} 
	}
	
	/**
	 * Returns a RootLayoutPresenter instance if it is initialized.
	 * The <code>initialize</code> must be called before this method 
	 * otherwise an IllegalArgumentException is thrown.
	 * 
	 * @return a RootLayoutPresenter
	 */
	public static RootLayoutPresenter getPresenter() {
		if (INSTANCE == null) {
			// Fails fast rather than returning null when used before initialize.
			throw new IllegalArgumentException("Not yet initialized. Call initialize() before first use.");
		}
		
		return INSTANCE.getRootLayoutPresenter();
	}
}
