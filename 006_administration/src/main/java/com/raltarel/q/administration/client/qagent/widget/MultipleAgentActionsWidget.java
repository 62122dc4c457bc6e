/*
 * Lets an operator apply one agent or profile action to several agents at once, with a
 * confirmation dialog in between. Each button click records the chosen action in selectedAction
 * and asks the view for the allowed actions. show or render then takes the resulting
 * AgentActionsAllowedUI and opens a dialog saying how many agents may take that action. Confirming
 * the dialog passes only the allowed agent ids to the view. The selectedAction field ties these
 * steps together, so a later click replaces the action that a pending confirmation will send.
 */
package com.raltarel.q.administration.client.qagent.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.qagent.AgentListPresenter;
import com.raltarel.q.administration.shared.domain.agent.AgentActionsAllowedUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.components.ImageButton;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.Set;

public class MultipleAgentActionsWidget extends Composite
{
	/**
	 * Binds the template that supplies leftContainer and rightContainer; the buttons are not
	 * template fields and are created in code instead.
	 */
	private static MultipleAgentActionsWidgetUiBinder uiBinder = GWT.create(MultipleAgentActionsWidgetUiBinder.class);

	interface MultipleAgentActionsWidgetUiBinder extends UiBinder<Widget, MultipleAgentActionsWidget>
	{
	}

	private enum Action
	{
		START, STOP, RESET_DATABASE, RESET_CFM_LOGIC, RESET_CFM_MEDIA, PREPARE_PROFILE, SYNCHRONIZE_PROFILE, DEPLOY_PROFILE
	};

	/**
	 * Set by every button click and read by both render and performActions. It stays null until
	 * the first click, and while it is null both methods do nothing.
	 */
	private Action selectedAction;

	@UiField
	FlowPanel leftContainer;

	@UiField
	FlowPanel rightContainer;

	Button startButton;

	Button stopButton;

	Button resetDatabaseButton;

	Button resetCfmLogicButton;

	Button resetCfmMediaButton;

	Button prepareProfileButton;

	Button synchronizeProfileButton;

	Button deployProfileButton;

	private AgentListPresenter.View view;

	private QLanguage language;

	private DialogBoxClosable dialog;

	/**
	 * One list box is shared by every prepare-profile dialog. It is emptied and refilled each time
	 * such a dialog opens, and getSelectedProfile reads the confirmed choice back from it.
	 */
	private ListBox availableProfiles = new ListBox();

	/**
	 * The order matters: initWidget must bind the containers before initView adds buttons to them,
	 * and setEnabled(false) can only run once initView has created the eight buttons it touches.
	 */
	public MultipleAgentActionsWidget(AgentListPresenter.View view, QLanguage language)
	{
		this.view = view;
		this.language = language;
		initWidget(uiBinder.createAndBindUi(this));
		initView();
		setEnabled(false);
	}

	/**
	 * Builds the eight buttons and places the five agent actions on the left and the three profile
	 * actions on the right. No click opens a dialog directly; each handler only records its action
	 * and requests the allowed sets from the view.
	 */
	void initView()
	{
		availableProfiles.setStyleName("inputfield mandatory");

		startButton = new ImageButton(language.get("label.agent.action.start"), "/images/actions/start.png");

		startButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.START;
				view.getAllowedActions();
			}
		});
		leftContainer.add(startButton);

		stopButton = new ImageButton(language.get("label.agent.action.stop"), "/images/actions/stop.png");

		stopButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.STOP;
				view.getAllowedActions();
			}
		});
		leftContainer.add(stopButton);

		resetDatabaseButton = new ImageButton(language.get("label.agent.action.resetDatabase"),
				"/images/actions/database.png");

		resetDatabaseButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.RESET_DATABASE;
				view.getAllowedActions();
			}
		});
		leftContainer.add(resetDatabaseButton);

		resetCfmLogicButton = new ImageButton(language.get("label.agent.action.resetCfmLogic"),
				"/images/actions/reload.png");

		resetCfmLogicButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.RESET_CFM_LOGIC;
				view.getAllowedActions();
			}
		});
		leftContainer.add(resetCfmLogicButton);

		resetCfmMediaButton = new ImageButton(language.get("label.agent.action.resetCfmMedia"),
				"/images/actions/folder.png");

		resetCfmMediaButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.RESET_CFM_MEDIA;
				view.getAllowedActions();
			}
		});
		leftContainer.add(resetCfmMediaButton);

		prepareProfileButton = new ImageButton(language.get("label.agent.action.prepareProfile"),
				"/images/actions/packaging.png");

		prepareProfileButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.PREPARE_PROFILE;
				view.getAllowedActions();
			}
		});
		rightContainer.add(prepareProfileButton);

		synchronizeProfileButton = new ImageButton(language.get("label.agent.action.sychronizeProfile"),
				"/images/actions/synchronize.png");

		synchronizeProfileButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.SYNCHRONIZE_PROFILE;
				view.getAllowedActions();
			}
		});
		rightContainer.add(synchronizeProfileButton);

		deployProfileButton = new ImageButton(language.get("label.agent.action.deployProfile"),
				"/images/actions/install.png");

		deployProfileButton.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				selectedAction = Action.DEPLOY_PROFILE;
				view.getAllowedActions();
			}
		});
		rightContainer.add(deployProfileButton);
	}

	/**
	 * Same as render; kept as a separate public entry point.
	 */
	public void show(AgentActionsAllowedUI actionsAllowed)
	{
		render(actionsAllowed);
	}

	public void render(AgentActionsAllowedUI actionsAllowed)
	{
		// totalCount is the second number in every dialog message. For example, 3 allowed agents
		// out of 5 selected produce the arguments "3" and "5".
		int totalCount = actionsAllowed.getTotalCount();

		if (selectedAction != null)
		{

			// Only PREPARE_PROFILE uses the four-argument overload, because it is the only action
			// that needs a profile choice.
			switch (selectedAction)
			{
				case START:
					renderDialog("label.agent.action.start.multiple", actionsAllowed.getAllowedToStart(), totalCount);
					break;
				case STOP:
					renderDialog("label.agent.action.stop.multiple", actionsAllowed.getAllowedToStop(), totalCount);
					break;
				case RESET_DATABASE:
					renderDialog("label.agent.action.resetDatabase.multiple",
							actionsAllowed.getAllowedToResetDatabase(), totalCount);
					break;
				case RESET_CFM_LOGIC:
					renderDialog("label.agent.action.resetCfmLogic.multiple",
							actionsAllowed.getAllowedToResetCfmLogic(), totalCount);
					break;
				case RESET_CFM_MEDIA:
					renderDialog("label.agent.action.resetCfmMedia.multiple",
							actionsAllowed.getAllowedToResetCfmMedia(), totalCount);
					break;
				case PREPARE_PROFILE:
					renderDialog("label.agent.action.prepareProfile.multiple",
							actionsAllowed.getAllowedToPrepareProfile(), totalCount,
							actionsAllowed.getAvailableProfiles());
					break;
				case SYNCHRONIZE_PROFILE:
					renderDialog("label.agent.action.synchronizeProfile.multiple",
							actionsAllowed.getAllowedToSynchronizeProfile(), totalCount);
					break;
				case DEPLOY_PROFILE:
					renderDialog("label.agent.action.deployProfile.multiple",
							actionsAllowed.getAllowedToDeployProfile(), totalCount);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds a new dialog on each call and stores it in the dialog field. The message gets the
	 * allowed count and the total as its two parameters. When no agent is allowed, no OK button is
	 * added, so nothing can be sent.
	 */
	void renderDialog(String label, final Set<String> allowedAgents, int totalCount)
	{
		Label content = new Label(language.get(label, "" + allowedAgents.size(), "" + totalCount));

		dialog = new DialogBoxClosable(language, "", content);

		if (!allowedAgents.isEmpty())
		{
			dialog.addOkButton(language.get("label.ok"), new ClickHandler()
			{
				public void onClick(ClickEvent event)
				{
					// The allowed set captured here is the one computed for this dialog, not a
					// later one. The hide call reads the dialog field when the click happens.
					performActions(allowedAgents);
					dialog.hide();
				}
			});
		}
		dialog.center();
	}

	/**
	 * Same as the three-argument version, but places the shared profile list box under the message
	 * so a target profile can be picked.
	 */
	void renderDialog(String label, final Set<String> allowedAgents, int totalCount, Set<IdAndNameUI> profiles)
	{
		FlowPanel panel = new FlowPanel();
		Label content = new Label(language.get(label, "" + allowedAgents.size(), "" + totalCount));
		panel.add(content);

		// Without clearing, reopening this dialog would append the profiles again after the
		// entries from the last opening.
		availableProfiles.clear();
		for (IdAndNameUI profile : profiles)
		{
			// The profile id is stored as the item's string value and parsed back to an Integer
			// when the action is confirmed.
			availableProfiles.addItem(profile.getName(), "" + profile.getId());
		}

		panel.add(availableProfiles);

		dialog = new DialogBoxClosable(language, "", panel);

		// OK appears only when at least one agent is allowed and at least one profile exists to
		// choose from.
		if (!allowedAgents.isEmpty() && !profiles.isEmpty())
		{
			dialog.addOkButton(language.get("label.ok"), new ClickHandler()
			{
				public void onClick(ClickEvent event)
				{
					performActions(allowedAgents);
					dialog.hide();
				}
			});
		}
		dialog.center();
	}

	/**
	 * Maps the widget's action to the view's action types. The five agent actions go to
	 * performAgentActions. The three profile actions go to performProfileActions, and only
	 * PREPARE_PROFILE passes a selected profile id; synchronize and deploy pass null.
	 */
	public void performActions(Set<String> allowedAgents)
	{
		if (selectedAction != null)
		{
			switch (selectedAction)
			{
				case START:
					view.performAgentActions(allowedAgents, AgentDetailsUI.AgentActionUI.START);
					break;
				case STOP:
					view.performAgentActions(allowedAgents, AgentDetailsUI.AgentActionUI.STOP);
					break;
				case RESET_DATABASE:
					view.performAgentActions(allowedAgents, AgentDetailsUI.AgentActionUI.RESET_DATABASE);
					break;
				case RESET_CFM_LOGIC:
					view.performAgentActions(allowedAgents, AgentDetailsUI.AgentActionUI.RESET_CFM_LOGIC);
					break;
				case RESET_CFM_MEDIA:
					view.performAgentActions(allowedAgents, AgentDetailsUI.AgentActionUI.RESET_CFM_MEDIA);
					break;
				case PREPARE_PROFILE:
					view.performProfileActions(allowedAgents, AgentDetailsUI.ProfileActionUI.PREPARE_FOR_SYNCHRONIZATION,
							getSelectedProfile());
					break;
				case SYNCHRONIZE_PROFILE:
					view.performProfileActions(allowedAgents, AgentDetailsUI.ProfileActionUI.FORCE_SYNCHRONIZATION, null);
					break;
				case DEPLOY_PROFILE:
					view.performProfileActions(allowedAgents, AgentDetailsUI.ProfileActionUI.DEPLOY, null);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the id behind the selected entry. For example, a profile added with id 42 has the
	 * value "42" and returns 42.
	 */
	Integer getSelectedProfile()
	{
		int selectedIndex = availableProfiles.getSelectedIndex();
		return Integer.parseInt(availableProfiles.getValue(selectedIndex));
	}

	/**
	 * Does the same list-box lookup as getSelectedProfile, then sends the given profile action for
	 * these agents with that id.
	 */
	void performProfileAction(Set<String> agentIds, AgentDetailsUI.ProfileActionUI action)
	{
		int selectedIndex = availableProfiles.getSelectedIndex();
		Integer profileId = Integer.parseInt(availableProfiles.getValue(selectedIndex));

		view.performProfileActions(agentIds, action, profileId);
	}

	/**
	 * Turns all eight buttons on or off together. Disabled buttons also get opacity 0.7. Enabling
	 * clears the inline opacity rather than setting 1, so the stylesheet value applies again.
	 */
	public void setEnabled(boolean enabled)
	{
		startButton.setEnabled(enabled);
		stopButton.setEnabled(enabled);
		resetDatabaseButton.setEnabled(enabled);
		resetCfmLogicButton.setEnabled(enabled);
		resetCfmMediaButton.setEnabled(enabled);

		prepareProfileButton.setEnabled(enabled);
		synchronizeProfileButton.setEnabled(enabled);
		deployProfileButton.setEnabled(enabled);

		if (enabled)
		{
			startButton.getElement().getStyle().clearOpacity();
			stopButton.getElement().getStyle().clearOpacity();
			resetDatabaseButton.getElement().getStyle().clearOpacity();
			resetCfmLogicButton.getElement().getStyle().clearOpacity();
			resetCfmMediaButton.getElement().getStyle().clearOpacity();

			prepareProfileButton.getElement().getStyle().clearOpacity();
			synchronizeProfileButton.getElement().getStyle().clearOpacity();
			deployProfileButton.getElement().getStyle().clearOpacity();
		}
		else
		{
			startButton.getElement().getStyle().setOpacity(0.7);
			stopButton.getElement().getStyle().setOpacity(0.7);
			resetDatabaseButton.getElement().getStyle().setOpacity(0.7);
			resetCfmLogicButton.getElement().getStyle().setOpacity(0.7);
			resetCfmMediaButton.getElement().getStyle().setOpacity(0.7);

			prepareProfileButton.getElement().getStyle().setOpacity(0.7);
			synchronizeProfileButton.getElement().getStyle().setOpacity(0.7);
			deployProfileButton.getElement().getStyle().setOpacity(0.7);
		}
	}
}
