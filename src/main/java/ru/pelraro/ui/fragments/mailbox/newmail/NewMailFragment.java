/*
 * Composes a new mail message on one screen. createView inflates the header and body, wires the
 * To, Cc, Bcc and combined Cc/Bcc recipient fields, the subject, the emoji-capable body, the
 * attachment strip and the schedule row, then registers the fragment as the view of a
 * NewMailPresenter. Sending and draft saving start in trySend or saveDraft, which check money
 * attachments and attachment counts and ask the presenter to prepare scaling; scaled attachments
 * come back through onResult before the send or draft save continues. Upload types are recomputed
 * on every attachment change and before every save, and the size validators read those types.
 * Recipients, attachments, photo path, send date and sender are written in onSaveInstanceState and
 * read back in restoreState, with large attachment state optionally kept in a view model instead
 * of the bundle.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.my.mail.R;
import com.nobu_games.android.view.web.MailMessageContainer;

import dagger.hilt.android.AndroidEntryPoint;

import github.ankushsachdeva.emojicon.EmojiEditText;
import github.ankushsachdeva.emojicon.EmojiTabChangeListener;
import github.ankushsachdeva.emojicon.EmojiconPopupDelegate;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.OnStickerInsertedListener;
import github.ankushsachdeva.emojicon.Sticker;
import github.ankushsachdeva.emojicon.StickersReplacer;
import github.ankushsachdeva.emojicon.TabType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.LogEvaluator;
import ru.pelraro.analytics.MailAppAnalytics;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.attachments.AddAttachmentsPresenter;
import ru.pelraro.auth.BaseToolbarActivity;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.config.translations.TextSetterCompat;
import ru.pelraro.data.entities.Alias;
import ru.pelraro.data.entities.ArrayAdapterEntityMapper;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.DraftType;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.data.provider.ContactsProvider;
import ru.pelraro.glasha.utils.FolderGrantsManager;
import ru.pelraro.logic.addressbook.ExcludableEmailAdapter;
import ru.pelraro.logic.cmd.CalcImageAttachSizes;
import ru.pelraro.logic.cmd.attachments.ProgressData;
import ru.pelraro.logic.cmd.sendmessage.SendMessageType;
import ru.pelraro.logic.content.ActionBuilder;
import ru.pelraro.logic.content.AttachmentHelper;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.logic.content.MailAttacheMoney;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.logic.content.MailItemTransactionCategory;
import ru.pelraro.logic.content.MessageContentEntityImpl;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.SendMessageParams;
import ru.pelraro.logic.content.UploadType;
import ru.pelraro.logic.content.impl.ActionBuilderImpl;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.converter.MoneyToViewModelConverter;
import ru.pelraro.logic.mailboxquotas.SharedPrefMailQuotasStorage;
import ru.pelraro.logic.sendmessage.SendMailService;
import ru.pelraro.logic.share.impl.AttachEntryFactory;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.march.viewmodel.ViewModelObtainerKt;
import ru.pelraro.portal.Features;
import ru.pelraro.portal.features.CloudPickerFeature;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.snackbar.SnackbarParams;
import ru.pelraro.snackbar.SnackbarUpdater;
import ru.pelraro.snackbar.SnackbarUpdaterImpl;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.ui.OnBackPressedCallback;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.addressbook.AddressBookActivity;
import ru.pelraro.ui.addressbook.PermissionedAddressbookAutoCompleteAdapter;
import ru.pelraro.ui.datepicker.DateTimePickerDialog;
import ru.pelraro.ui.dialogs.AlertResultReceiverDialog;
import ru.pelraro.ui.dialogs.ProgressDialogFragment;
import ru.pelraro.ui.dialogs.ResultReceiverDialog;
import ru.pelraro.ui.dialogs.ScaleImageAttachesDialog;
import ru.pelraro.ui.dialogs.ScaleImageAttachesProgressDialog;
import ru.pelraro.ui.fragments.AttachMoneyViewModel;
import ru.pelraro.ui.fragments.ShowCounter;
import ru.pelraro.ui.fragments.ShowCounters;
import ru.pelraro.ui.fragments.adapter.AccountChooserSpinnerAdapter;
import ru.pelraro.ui.fragments.adapter.AttachLocation;
import ru.pelraro.ui.fragments.adapter.AttachableEntity;
import ru.pelraro.ui.fragments.adapter.AttachmentsEditAdapter;
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor;
import ru.pelraro.ui.fragments.adapter.AttachmentsInReadMailDecorator;
import ru.pelraro.ui.fragments.adapter.BaseAttachmentsAdapter;
import ru.pelraro.ui.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.ui.fragments.mailbox.SimpleAnimation;
import ru.pelraro.ui.fragments.mailbox.newmail.bundlestorage.BundleLoadData;
import ru.pelraro.ui.fragments.mailbox.newmail.bundlestorage.BundleStorageViewModel;
import ru.pelraro.ui.fragments.mailbox.newmail.bundlestorage.LoadState;
import ru.pelraro.ui.fragments.mailbox.newmail.clipboard.NewMailClipboardDelegate;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.AnimatedViewSwitcher;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.FilePickerFragment;
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.NewMailPresenter;
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.NewMessageSendingStrategy;
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.ScaleDialogData;
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.ScheduleSendEvaluator;
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.SendingMessageStrategy;
import ru.pelraro.ui.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.ui.fragments.settings.PhotoActionInterface;
import ru.pelraro.ui.fragments.view.toolbar.base.ToolbarConfiguration;
import ru.pelraro.ui.fragments.view.toolbar.base.ToolbarManager;
import ru.pelraro.ui.fragments.view.toolbar.base.ToolbarManagerResolver;
import ru.pelraro.ui.snackbar.MailSnackbarUpdaterImpl;
import ru.pelraro.uikit.dialog.AlertDialog;
import ru.pelraro.uikit.view.ErrorTextView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.reporter.AbstractErrorReporter;
import ru.pelraro.util.reporter.AppReporter;
import ru.pelraro.utils.AccessibilityUtils;
import ru.pelraro.utils.BundleSize;
import ru.pelraro.utils.CastUtils;
import ru.pelraro.utils.ContextResourceProvider;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.UtilExtensionsKt;
import ru.pelraro.utils.rfc822.Rfc822Token;
import ru.pelraro.utils.rfc822.Rfc822Tokenizer;
import ru.pelraro.view.letterview.EditableLetterView;

@AndroidEntryPoint(ru.pelraro.ui.fragments.BaseFragment.class)
@LogConfig(logLevel = Level.D, logTag = "NewMailFragment")
public class NewMailFragment extends Hilt_NewMailFragment implements OnBackPressedCallback, PhotoActionInterface,
		DateTimePickerDialog.DateTimePickerObserver, CompoundLetterView.OnTextChangedListener, SnackbarUpdater,
		NewMailClipboardDelegate.ClipboardSuggestsCallback, AddAttachmentsPresenter.View, NewMailPresenter.View,
		BundleStorageViewModel.View {

	private static final Log LOG = Log.getLog(NewMailFragment.class);
	/**
	 * Created in createView before restoreState, because a fresh start can call
	 * presenter.onNewMailPhotoAction from there.
	 */
	private NewMailPresenter presenter;
	private MailMessageContainer messageContainer;

	protected CompoundLetterView toView;
	protected CompoundLetterView ccView;
	protected CompoundLetterView bccView;
	/**
	 * Combined recipient field that stands in for separate Cc and Bcc; createView hides it and
	 * shows ccView and bccView when accessibility is enabled.
	 */
	protected CompoundLetterView ccBccView;
	protected EditText subjectView;
	/**
	 * Obtained in onCreate only when the big-bundle config is enabled and null otherwise; every
	 * use in this class sits behind that same config check.
	 */
	private BundleStorageViewModel bundleStorageViewModel;
	/**
	 * Holds regular and money attachments. restoreAttachmentsEditor replaces the whole instance,
	 * so code must read the field each time instead of keeping its own reference.
	 */
	private AttachmentsEditor attachmentsEditor;
	private Configuration.BigBundleSaveConfig bigBundleSaveConfig;

	protected NewMailSenderDelegate senderDelegate;
	private AlertDialog alertDialog;
	/**
	 * Whether the last save put attachment state into the view model store instead of the bundle;
	 * mirrored in outState under attachments_state_in_file so restoreState knows where to read.
	 */
	private boolean attachmentsInFile;
	/**
	 * Running total of attachment-state sizes saved since the last onStart, compared against the
	 * configured maximum in onSaveInstanceState.
	 */
	protected int savedStateBytes;

	@Nullable
	protected Spinner accountSpinner;
	private SnackbarUpdaterImpl snackbarUpdater;
	protected ToolbarManager toolbarManager;
	protected AccountChooserSpinnerAdapter accountChooserAdapter;

	protected CommonDataManager commonDataManager;
	private RecyclerView attachmentsRecycler;
	private ErrorTextView attachCountLabel;
	private RelativeLayout rootLayout;
	private BaseAttachmentsAdapter attachmentsAdapter;
	/**
	 * Non-null while the scaling progress dialog is up; startScaleAndSend does nothing while it is
	 * held, so one scaling run cannot overlap another.
	 */
	private ScaleImageAttachesProgressDialog scaleProgressDialog;
	/**
	 * Set by the camera action through setPhotoFilePath and kept in instance state, so
	 * onPhotoTaken can still attach the photo after the activity was recreated while the camera
	 * was open.
	 */
	private String newPhotoFilePath;
	protected EmojiEditText bodyView;
	private ImageButton toggleButton;
	private AnimatedViewSwitcher emojiSwitcher;
	private NewMailClipboardDelegate clipboardDelegate;
	private ShowCounter showCounter;
	private LinearLayout scheduleLayout;
	private TextView scheduleTimeLabel;
	private View scheduleButton;
	/**
	 * Scheduled delivery time, or null for immediate sending; it only takes effect while
	 * scheduleEnabled is true, as isScheduled checks both.
	 */
	private @Nullable Date sendDate;
	/**
	 * Time preselected when the picker last opened, kept so onDateTimeSelected can report it
	 * together with the chosen times.
	 */
	private long scheduledTime;
	/**
	 * Cached result of isScheduleAllowed; checkScheduleChanged updates it and clears sendDate
	 * whenever the allowed state flips.
	 */
	private boolean scheduleEnabled;
	/**
	 * Sticker pack named by the launching intent; updateEmojiKeyboardState clears it after opening
	 * it once.
	 */
	private @Nullable String stickerPackName;
	private boolean isFirstRun = true;
	protected final List<Alias> aliases = new ArrayList<>();
	private final EmojiconPopupDelegate emojiPopupDelegate = new EmojiconPopupDelegate();
	/**
	 * Every recipient adapter currently installed. A contact picked from the address book is
	 * excluded in all of them, and setupRecipientView swaps old adapters out so the list keeps one
	 * per field.
	 */
	private final List<ExcludableEmailAdapter> excludableAdapters = new ArrayList<>();
	/**
	 * Set at the end of createView; onResume and onDestroyView skip their view work until it is
	 * true.
	 */
	private boolean isViewCreated = false;
	/**
	 * Written by the presenter through setSendInProgress; trySend ignores send taps while it is
	 * true.
	 */
	private boolean isSendInProgress = false;
	private NewMailConfiguration configuration;
	private AddAttachmentsPresenter addAttachmentsPresenter;
	private SharedPrefMailQuotasStorage mailQuotasStorage;
	/**
	 * Default signature placed in the body when the view is created.
	 */
	protected String initialBody;
	private NewMailAccessibilityDelegate accessibilityDelegate = new NewMailAccessibilityDelegate();

	/**
	 * Counts as showing exactly while the dialog reference is held; dismissScaleProgress drops it.
	 */
	private boolean isScaleProgressShowing() {
		return scaleProgressDialog != null;
	}

	/**
	 * The keyboard's next key in a recipient field moves focus to that field's next-focus-down
	 * view.
	 */
	private final EditableLetterView.OnNextKeyListener onNextKeyListener = view -> scrollToNextFocus(view);

	/**
	 * Each recipient icon opens the address book with its own request code, so onResult knows
	 * which field the chosen address belongs to.
	 */
	private final CompoundLetterView.IconClickListener toIconListener = () -> selectAddressForTo();

	private final CompoundLetterView.IconClickListener ccIconListener = () -> selectAddressForCc();

	private final CompoundLetterView.IconClickListener bccIconListener = () -> selectAddressForBcc();

	private final CompoundLetterView.IconClickListener ccBccIconListener = () -> selectAddressForCcBcc();

	/**
	 * Serves both Spinner selection and action bar navigation through one method; lastLogin starts
	 * as the sender shown when the spinner was built.
	 */
	class SpinnerListener implements AdapterView.OnItemSelectedListener,
			ActionBar.OnNavigationListener {
		private String lastLogin;

		public SpinnerListener(String initialLogin) {
			lastLogin = initialLogin;
		}

		/**
		 * Spinner callbacks are routed into onNavigationItemSelected so both sources share one
		 * sender switch.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			onNavigationItemSelected(position, id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		/**
		 * Moves the previous sender's address in Bcc to the new sender, so a copy-to-self follows
		 * the switch. lastLogin must be updated right after, or the next switch would look for the
		 * wrong address.
		 */
		@Override
		public boolean onNavigationItemSelected(int position, long id) {
			senderDelegate.setSender(accountChooserAdapter.getItem(position).getLabel());
			String login = senderDelegate.getFromEmail();
			bccView.replaceAddress(lastLogin, login);
			lastLogin = login;
			accountChooserAdapter.setSelectedPosition(position);
			// After the switch, upload types, validation and schedule availability are recomputed,
			// and recipient adapters are rebuilt because createRecipientsAdapter passes the
			// current from-address.
			onAttachmentsChanged();
			refreshRecipientViews();
			return true;
		}
	}

	/**
	 * Only regained focus matters: the clipboard delegate is told first, then suggestions appear
	 * only if the body holds focus.
	 */
	private void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			clipboardDelegate.onWindowFocused();
			if (bodyView.hasFocus()) {
				clipboardDelegate.showSuggests();
			}
		}
	}

	/**
	 * Called by the presenter around a send; isSendPending returns this flag.
	 */
	@Override
	public void setSendInProgress(boolean isInProgress) {
		this.isSendInProgress = isInProgress;
	}

	/**
	 * Deletes by adapter position. Regular entries go to the editor, whose change listener
	 * refreshes the UI, while money entries go through onMoneyAttachRemoved; the removal is logged
	 * for any entity type.
	 */
	private final BaseAttachmentsAdapter.DeleteAttachmentCallback deleteAttachmentCallback = new BaseAttachmentsAdapter.DeleteAttachmentCallback() {
		@Override
		public void onDeleteAttachment(int position) {
			AttachableEntity entity = attachmentsAdapter.getAttachment(position);
			if (entity instanceof MailAttacheEntry) {
				attachmentsEditor.removeAttachment((MailAttacheEntry) entity);
			} else if (entity instanceof MailAttacheMoney) {
				onMoneyAttachRemoved((MailAttacheMoney) entity);
			}
			MailAppDependencies.analytics(getContext()).editMessageAction("RemoveAttach");
		}
	};

	/**
	 * Invalid money is dropped at once. A valid transaction needs the cancel dialog, whose answer
	 * arrives in onResult as CANCEL_TRANSACTION and only then removes the money.
	 */
	private void onMoneyAttachRemoved(MailAttacheMoney moneyAttach) {
		if (moneyAttach.isInvalid()) {
			cancelMoneyTransaction();
		} else {
			ResultReceiverDialog cancelTransactionDialog = CancelMoneyTransactionDialog
					.newInstance(moneyAttach.getId(), getSendMessageType().toString());
			cancelTransactionDialog.setResultReceiver(this, RequestCode.CANCEL_TRANSACTION);
			getFragmentManager().beginTransaction().add(cancelTransactionDialog, "transaction_cancel_dlg")
					.commitAllowingStateLoss();
		}

	}

	private void cancelMoneyTransaction() {
		attachmentsEditor.removeMoney();
	}

	/**
	 * Every change the editor reports funnels into onAttachmentsChanged.
	 */
	private final AttachmentsEditor.OnAttachChangedListener attachChangedListener = entry -> onAttachmentsChanged();

	/**
	 * Keeps the cursor in view after each body edit; added in createView and removed again in
	 * onDestroyView.
	 */
	private final TextWatcher webviewRelayoutWatcher = new WebviewRelayoutTextWatcher();
	/**
	 * Registered on the root view tree at the end of createView and removed in onDestroyView.
	 */
	private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = hasFocus -> onWindowFocusChanged(hasFocus);

	private class EmojiconKbdToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			NewMailFragment.this.toggleEmojiKeyboard();
		}
	}

	/**
	 * In multi-window mode the soft keyboard is hidden before toggling. The switcher and the popup
	 * are flipped together, so the toggle icon stays in step with the popup.
	 */
	private void toggleEmojiKeyboard() {
		if (isInMultiWindowMode()) {
			hideKeyboard(bodyView);
		}
		emojiSwitcher.toggle();
		emojiPopupDelegate.toggle();
	}

	/**
	 * Keeps the switcher child in step with the popup: child 0 when dismissed, child 1 when shown,
	 * the same mapping initEmojiPanel uses.
	 */
	private class EmojiconShowListener implements EmojiconPopupDelegate.PopupShownListener {
		@Override
		public void onPopupDismissed() {
			emojiSwitcher.showChild(0);
		}

		@Override
		public void onPopupShown() {
			emojiSwitcher.showChild(1);
		}
	}

	/**
	 * Applies the popup's extra bottom padding to the window decor view, keeping the left, top and
	 * right paddings unchanged.
	 */
	private class EmojiKbdAdditionalPaddingListener implements EmojiconsPopup.AdditionalPaddingListener {
		@Override
		public void onAdditionalPaddingChanged(int paddingBottom) {
			final View decorView = requireActivity().getWindow().getDecorView();
			decorView.setPadding(decorView.getPaddingLeft(), decorView.getPaddingTop(),
					decorView.getPaddingRight(), paddingBottom);
		}
	}

	/**
	 * When the soft keyboard opens, the emoji popup is closed, a pending sticker pack from the
	 * launch intent is opened once through updateEmojiKeyboardState, and the body scrolls to keep
	 * the cursor visible. Closing the keyboard also closes the popup.
	 */
	private class KeyboardListener implements EmojiconsPopup.OnSoftKeyboardOpenCloseListener {
		@Override
		public void onKeyboardOpen(int keyboardHeight) {
			if (emojiPopupDelegate.isShowing()) {
				emojiPopupDelegate.dismiss();
			}
			updateEmojiKeyboardState();
			scrollToCursor();
		}

		@Override
		public void onKeyboardClose() {
			emojiPopupDelegate.dismiss();
		}
	}

	/**
	 * Logs each inserted sticker as "promo" when the launch intent named a sticker pack and the
	 * popup has packs, otherwise as "default"; nothing is logged once the fragment has no
	 * activity.
	 */
	private class StickerInsertedListener implements OnStickerInsertedListener {
		@Override
		public void onStickerInserted(Sticker sticker) {
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			final MailAppAnalytics analytics = MailAppDependencies.analytics(NewMailFragment.this.getContext());
			if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("sticker-pack-name"))
					&& emojiPopupDelegate.getStickerPackNames().size() > 0) {
				analytics.stickerInsertEvent("promo", sticker.getId());
			} else {
				analytics.stickerInsertEvent("default", sticker.getId());
			}
		}
	}

	/**
	 * Only the first money attachment is examined, and its transaction is cancelled through
	 * CommonDataManager only when it reports itself cancelable; discardAndExit calls this before
	 * finishing.
	 */
	private void cancelPendingMoney() {
		final Collection<MailAttacheMoney> moneyAttaches = getMoneyAttaches();
		if (!moneyAttaches.isEmpty()) {
			MailAttacheMoney money = moneyAttaches.iterator().next();
			if (money.isCancelable()) {
				CommonDataManager.from(getContext()).cancelMoneyTransaction(money.getId(), null);
			}
		}
	}

	/**
	 * Mirrors the subject into the action bar title and task description while the subject field
	 * has focus. createView attaches it only when there are no additional senders, because
	 * otherwise the action bar holds the account spinner.
	 */
	private class TitleMirror implements TextWatcher, View.OnFocusChangeListener {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		                          int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (subjectView.hasFocus()) {
				final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(s.toString());
				}
				updateTaskDescription(s);
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			onSubjectFocusChanged(hasFocus);
		}
	}

	/**
	 * Gaining focus shows the current subject as the title; losing it restores the sender-based
	 * title through updateTitle.
	 */
	private void onSubjectFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(subjectView.getText().toString());
			}
		} else {
			updateTitle();
		}
	}

	/**
	 * Sets the recents entry label to the subject, or to the compose string when the subject is
	 * empty, with the action bar color and no icon.
	 */
	private void updateTaskDescription(Editable subject) {
		final Activity activity = requireActivity();
		final Resources resources = activity.getResources();
		final String title = TextUtils.isEmpty(subject) ? resources.getString(R.string.compose) : subject.toString();
		final int color = ContextCompat.getColor(activity, R.color.action_bar_bg);
		activity.setTaskDescription(new ActivityManager.TaskDescription(title, null, color));
	}

	/**
	 * Body focus decides whether the emoji switcher is visible, dismissing the popup on loss, and
	 * shows clipboard suggestions on gain.
	 */
	private class BodyInputFocusListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			updateEmojiSwitcherVisibility();
			if (hasFocus) {
				clipboardDelegate.showSuggests();
			}
		}
	}

	/**
	 * Shows a recipient field's icon only while that field has focus, and hides clipboard
	 * suggestions when it loses focus.
	 */
	private class LetterViewOnFocusChangeListener implements View.OnFocusChangeListener {
		private final CompoundLetterView view;

		public LetterViewOnFocusChangeListener(CompoundLetterView view) {
			this.view = view;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			view.setIconVisible(hasFocus);
			if (!hasFocus) {
				clipboardDelegate.hideSuggests();
			}
		}
	}

	protected Configuration.BigBundleSaveConfig getBigBundleSaveConfig() {
		return bigBundleSaveConfig;
	}

	/**
	 * Returns whatever senderDelegate.refreshSender reports; the account list is rebuilt first
	 * only while a money attachment is present.
	 */
	protected boolean updateAccountsAndSender() {
		if (hasPendingAttachments()) {
			updateAccountsList();
		}

		return senderDelegate.refreshSender();
	}

	/**
	 * True only when the editor exists and holds a money attachment; false before
	 * initAttachmentsGallery has created the editor.
	 */
	protected boolean hasPendingAttachments() {
		return attachmentsEditor != null && attachmentsEditor.hasMoney();
	}

	/**
	 * Builds the account chooser as the action bar's custom view. The spinner starts on the
	 * current from-address, its listener remembers that address so Bcc can follow later sender
	 * switches, and a tap anywhere on the custom view opens the spinner.
	 */
	@SuppressLint("NewApi")
	private void setupAccountSpinner(final ActionBar actionBar) {
		final int layoutResourceId = toolbarManager.getConfiguration().getAccountSpinnerLayout();
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View navigationView = inflater.inflate(layoutResourceId, null);

		accountSpinner = (Spinner) navigationView.findViewById(R.id.spinner);
		accountSpinner.setAdapter(accountChooserAdapter);
		final String currentAccount = senderDelegate.getFromEmail();
		final int defaultLoginPosition = accountChooserAdapter.getLoginPosition(currentAccount);

		accountSpinner.setSelection(defaultLoginPosition);
		accountSpinner.setOnItemSelectedListener(new SpinnerListener(currentAccount));
		accountSpinner.setOnTouchListener(new AccountsSpinnerTouchListener());
		final String contentDescription = getString(R.string.acs_from) + " " + currentAccount;
		accountSpinner.setContentDescription(contentDescription);
		actionBar.setCustomView(navigationView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

		navigationView.setOnClickListener(v -> onPickerButtonClick(v));
	}

	/**
	 * Starts loading contacts from the provider URI; onRequestPermissionsResult calls it again
	 * once the contacts permission no longer needs requesting.
	 */
	private void loadContacts() {
		commonDataManager.loadContacts(ContactsProvider.Companion.getContentUri());
	}

	/**
	 * Clipboard text goes into whichever EditText has focus, falling back to the body; nothing
	 * happens without an activity.
	 */
	@Override
	public void insertText(@NotNull String text) {
		final Activity activity = getActivity();
		if (activity != null) {
			final View currentFocus = activity.getCurrentFocus();
			if (currentFocus instanceof EditText) {
				insertTextAtCursor((EditText) currentFocus, text);
			} else {
				insertTextAtCursor(bodyView, text);
			}
		}
	}

	@Override
	public void insertTextToBody(@NotNull String text) {
		insertTextAtCursor(bodyView, text);
	}

	@Override
	public void onSuggestShown(String text) {
	}

	/**
	 * Rebuilds the whole text around the selection start and moves the cursor just past the
	 * inserted text; a negative selection means append at the end. Example: "Hello" with the
	 * cursor at 2 and text "XY" becomes "HeXYllo" with the cursor at 4.
	 */
	private void insertTextAtCursor(@NonNull EditText editText, @NonNull String text) {
		final CharSequence currentText = editText.getText();
		int selectionStart = editText.getSelectionStart();
		if (selectionStart < 0) {
			selectionStart = currentText.length();
		}
		final StringBuilder builder = new StringBuilder();
		builder.append(currentText.subSequence(0, selectionStart));
		builder.append(text);
		if (selectionStart < currentText.length()) {
			builder.append(currentText.subSequence(selectionStart, currentText.length()));
		}
		editText.setText(builder.toString());
		editText.setSelection(selectionStart + text.length());
	}

	/**
	 * Order is the main login, then its aliases, then folder-grant emails; nothing removes
	 * duplicates.
	 */
	protected void updateAccountsList() {
		final List<String> accountsList = new ArrayList<>();
		final String currentLogin = getLogin();
		accountsList.add(currentLogin);
		accountsList.addAll(getAliasesForAccount(currentLogin));
		accountsList.addAll(FolderGrantsManager.getGrantedEmails());
		accountChooserAdapter.setAccounts(accountsList);
	}

	protected void clearAccounts() {
		accountChooserAdapter.setAccounts(Collections.emptyList());
	}

	/**
	 * Keeps aliases whose owning account equals the given one exactly, in load order.
	 */
	@NonNull
	private List<String> getAliasesForAccount(String account) {
		final List<String> result = new ArrayList<>();
		for (Alias alias : aliases) {
			if (alias.getAccount().equals(account)) {
				result.add(alias.getAlias());
			}
		}
		return result;
	}

	/**
	 * Logs the chooser tap only on ACTION_UP and returns false, so the spinner still handles the
	 * touch itself.
	 */
	private class AccountsSpinnerTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				MailAppDependencies.analytics(getContext()).choseSenderEmailActionList();
			}
			return false;
		}
	}

	/**
	 * Arguments carry the opening route by enum name and an optional cloud-files tag; onCreate
	 * hands the tag to addFromCloud and getWayToOpen reads the route back.
	 */
	public static NewMailFragment newInstance(@NonNull WayToOpenNewEmail openedFrom, @Nullable String cloudFilesTag) {
		NewMailFragment fragment = new NewMailFragment();
		Bundle arguments = new Bundle();
		putOpenedFrom(arguments, openedFrom);
		putCloudFilesTag(arguments, cloudFilesTag);
		fragment.setArguments(arguments);
		return fragment;
	}

	static void putOpenedFrom(@NotNull Bundle bundle, @NonNull WayToOpenNewEmail openedFrom) {
		bundle.putString("opened_from", openedFrom.name());
	}

	static void putCloudFilesTag(@NotNull Bundle bundle, @Nullable String cloudFilesTag) {
		bundle.putString("cloud_files_tag", cloudFilesTag);
	}

	/**
	 * Falls back to OTHER when arguments are missing, the stored name is empty, or
	 * WayToOpenNewEmail.from does not recognize it.
	 */
	@NotNull
	private WayToOpenNewEmail getWayToOpen() {
		final Bundle arguments = getArguments();
		if (arguments != null) {
			final String openedFrom = arguments.getString("opened_from");
			if (!TextUtils.isEmpty(openedFrom)) {
				final WayToOpenNewEmail way = WayToOpenNewEmail.from(openedFrom);
				if (way != null) {
					return way;
				}
			}
		}
		return WayToOpenNewEmail.OTHER;
	}

	/**
	 * Re-resolves the sender from the profile when no login is set or the account count differs
	 * from what the chooser holds, then rebuilds the title or spinner.
	 */
	private void refreshSenderUi() {
		if (TextUtils.isEmpty(getLogin())
				|| commonDataManager.getAccounts().size() != accountChooserAdapter.getAccountsCount()) {
			final String profileLogin = getProfileLogin();
			setLogin(profileLogin);
			updateTitle();
		}
	}

	/**
	 * Keeps the cursor line plus a margin inside the visible part of the container. Example: with
	 * a 20 px margin, cursor top 500 and scroll position 520, 480 is above 520, so the container
	 * scrolls to 480. If the cursor bottom plus margin falls below the visible area, it scrolls so
	 * that point sits at the bottom edge, never above 0. The layout request runs in every case.
	 */
	void scrollToCursor() {
		if (bodyView.hasFocus()) {
			final int cursorAdditionalScroll = getResources().getDimensionPixelSize(R.dimen.mail_view_header_cursor_additional_scroll);
			final int cursorAdditionalTopScroll = getCursorTop(bodyView) - cursorAdditionalScroll;
			final int cursorAdditionalBottomScroll = getCursorBottom(bodyView) + cursorAdditionalScroll;
			if (cursorAdditionalTopScroll < messageContainer.getScrollContainerY()) {
				messageContainer.scrollTo(messageContainer.getScrollX(), cursorAdditionalTopScroll);
			} else if (cursorAdditionalBottomScroll > messageContainer.getScrollContainerY() + messageContainer.getHeight()) {
				messageContainer.scrollTo(messageContainer.getScrollX(), Math.max(0, cursorAdditionalBottomScroll - messageContainer.getHeight()));
			}
		}

		bodyView.requestLayout();
	}

	/**
	 * Line top is the baseline plus the line ascent, which is negative, offset by the EditText's
	 * top inside its parent; returns 0 before the view has a layout.
	 */
	int getCursorTop(EditText editText) {
		int top = 0;
		final Layout layout = editText.getLayout();
		if (layout != null) {
			final int selectionStart = editText.getSelectionStart();
			int line = layout.getLineForOffset(selectionStart);
			int baseline = layout.getLineBaseline(line) + layout.getLineAscent(line);
			top = editText.getTop() + baseline;
		}

		return top;
	}

	/**
	 * Taking the top from getCursorTop, subtracting the ascent returns to the baseline and adding
	 * the descent reaches the line bottom; returns 0 before the view has a layout.
	 */
	int getCursorBottom(EditText editText) {
		int bottom = 0;
		final int selectionStart = editText.getSelectionStart();
		final Layout layout = editText.getLayout();
		if (layout != null) {
			int line = layout.getLineForOffset(selectionStart);
			bottom = getCursorTop(editText) - layout.getLineAscent(line) + layout.getLineDescent(line);
		}

		return bottom;
	}

	/**
	 * More than one account, any alias, or any folder grant means the sender can be changed, which
	 * switches the title to a spinner.
	 */
	private boolean hasAdditionalSenders() {
		return commonDataManager.getAccounts().size() > 1
				|| !aliases.isEmpty()
				|| !FolderGrantsManager.getGrants().isEmpty();
	}

	public String getLogin() {
		return senderDelegate.getLogin();
	}

	public void setLogin(String login) {
		senderDelegate.setLogin(login);
	}

	/**
	 * Null when the mailbox context has no profile.
	 */
	@Nullable
	protected String getProfileLogin() {
		final MailboxProfile profile = commonDataManager.getMailboxContext().getProfile();
		return profile == null ? null : profile.getLogin();
	}

	/**
	 * Does nothing without a login or action bar. With additional senders the plain title is
	 * hidden and the spinner is rebuilt on every call; otherwise the login is the title.
	 */
	private void updateTitle() {
		final String login = getLogin();
		if (!TextUtils.isEmpty(login)) {
			final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
			if (actionBar == null) {
				return;
			}
			if (hasAdditionalSenders()) {
				actionBar.setDisplayShowTitleEnabled(false);
				setupAccountSpinner(actionBar);
			} else {
				actionBar.setDisplayShowTitleEnabled(true);

				actionBar.setTitle(login);
			}
		}
	}

	/**
	 * Collects URIs from the clip data when present, since multi-select uses it; otherwise from
	 * the single data URI. Only document URIs keep the read and write grants that the result
	 * carries, where they are persistable. Other URIs are skipped.
	 */
	private void takePersistablePermissions(Intent data) {
		if (data == null) {
			return;
		}
		List<Uri> uris = new ArrayList<>();

		if (data.getClipData() != null) {
			for (int i = 0; i < data.getClipData().getItemCount(); i++) {
				Uri uri = data.getClipData().getItemAt(i).getUri();
				if (uri != null) {
					uris.add(uri);
				}
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}

		for (Uri uri : uris) {
			if (!DocumentsContract.isDocumentUri(requireActivity(), uri)) {
				continue;
			}
			try {
				requireActivity().getContentResolver().takePersistableUriPermission(uri,
						data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			} catch (SecurityException e) {
				// A grant that is not persistable still lets the file be read now.
			}
		}
	}

	/**
	 * Connects the emoji switcher and popup to the body. The switcher starts on the child matching
	 * the popup state without animation, listeners and providers are set before attachTo, then a
	 * sticker launch focuses the body and switcher visibility is made to follow body focus.
	 */
	private void initEmojiPanel(ViewGroup rootLayout) {
		toggleButton = (ImageButton) rootLayout.findViewById(R.id.toggle_btn);
		toggleButton.setImageResource(R.drawable.ic_keyboard_smile_composite);
		toggleButton.setOnClickListener(new EmojiconKbdToggleListener());
		emojiSwitcher = (AnimatedViewSwitcher) rootLayout.findViewById(R.id.toggleEmoji);
		emojiSwitcher.showChild(emojiPopupDelegate.isShowing() ? 1 : 0);
		emojiSwitcher.setAnimated(false);
		emojiPopupDelegate.setOnStickerInsertedListener(new StickerInsertedListener());
		emojiPopupDelegate.setOnSoftKeyboardOpenCloseListener(new KeyboardListener());
		emojiPopupDelegate.setAdditionalPaddingListener(new EmojiKbdAdditionalPaddingListener());
		emojiPopupDelegate.setPopupShownListener(new EmojiconShowListener());
		emojiPopupDelegate.setEditText(bodyView);
		emojiPopupDelegate.setTabChangeListener(new EmojiTabsIndicator((ViewGroup) rootLayout.findViewById(R.id.emoji_panel)));
		emojiPopupDelegate.setImageLoader(new EmojiImageLoaderAdapter(getContext()));
		emojiPopupDelegate.setStickersProvider(new ConfigurationStickersProvider(getContext()));
		emojiPopupDelegate.attachTo(rootLayout);
		focusBodyAtStart();
		updateEmojiSwitcherVisibility();
	}

	/**
	 * Requires both a pack name from the launch intent and at least one pack in the popup.
	 */
	private boolean hasStickerPackToShow() {
		return !TextUtils.isEmpty(stickerPackName) && emojiPopupDelegate.getStickerPackNames().size() > 0;
	}

	/**
	 * Only for a sticker launch, focuses the body with the cursor at position 0.
	 */
	private void focusBodyAtStart() {
		if (hasStickerPackToShow()) {
			bodyView.requestFocus();
			bodyView.setSelection(0);
		}
	}

	/**
	 * Selects the stickers tab and the requested pack, or the first pack when the name is unknown,
	 * clears the name so this happens once, and toggles the popup open.
	 */
	private void updateEmojiKeyboardState() {
		if (hasStickerPackToShow()) {
			emojiPopupDelegate.selectTab(TabType.STICKERS);
			if (emojiPopupDelegate.hasStickerPack(stickerPackName)) {
				emojiPopupDelegate.selectStickerPack(stickerPackName);
			} else {
				emojiPopupDelegate.selectStickerPack(0);
			}
			stickerPackName = null;
			toggleEmojiKeyboard();
		}
	}

	private void hideEmojiPanel() {
		emojiPopupDelegate.dismiss();
	}

	private boolean isEmojiPanelShown() {
		return emojiPopupDelegate.isShowing();
	}

	private void hideKeyboard(View view) {
		((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Logs an analytics event when inserted text contains any character the pattern matches;
	 * returning null accepts the input unchanged. Deletions, with an empty source range, skip the
	 * check, and resetting to an empty string afterwards leaves the matcher holding no reference
	 * to the typed text.
	 */
	private class SmileLoggingTextFilter implements InputFilter {
		private final Pattern pattern = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
		private final Matcher matcher = pattern.matcher("");

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			final int length = end - start;
			if (length > 0) {
				matcher.reset(source);
				if (matcher.find()) {
					MailAppDependencies.analytics(NewMailFragment.this.getContext()).smileInsertEvent();
				}
				matcher.reset("");
			}
			return null;
		}
	}

	/**
	 * Clears the adapter until setupRecipientView installs one and shows the icon when
	 * initialDropdownOpened is true. With accessibility off, setupLetterFocus then hides the icon
	 * and shows it only while focused; with accessibility on it stays visible.
	 */
	private void setupRecipientIconListener(@NonNull CompoundLetterView letter, @NonNull CompoundLetterView.IconClickListener listener, boolean initialDropdownOpened) {
		letter.setAdapter(null);
		letter.setIconClickListener(listener);
		letter.setOnNextKeyListener(onNextKeyListener);
		letter.setOnTextChangedListener(NewMailFragment.this);
		letter.setIconVisible(initialDropdownOpened);

		if (initialDropdownOpened && !AccessibilityUtils.isAccessibilityEnabled(requireContext())) {
			setupLetterFocus(letter);
		}
	}

	public void setupLetterFocus(CompoundLetterView letterView) {
		letterView.setIconVisible(false);
		letterView.setInputFocusChangeListener(new LetterViewOnFocusChangeListener(letterView));
	}

	/**
	 * Posted so the focus change happens after the current key event; ignored when there is no
	 * next-focus id or no fragment view.
	 */
	private void scrollToNextFocus(View view) {
		int nextViewId = view.getNextFocusDownId();
		if (nextViewId != View.NO_ID && getView() != null) {
			View nextView = getView().findViewById(nextViewId);
			if (nextView != null) {
				nextView.post(nextView::requestFocus);
			}
		}
	}

	private void focusSubject(final View v) {
		subjectView.requestFocus();
	}

	/**
	 * Removes the money first, so the listener's retry through trySend or saveDraft no longer
	 * finds invalid money and proceeds.
	 */
	private void onMoneyInvalidConfirmed(OnInvalidMoneyHandledListener listener, DialogInterface dialog, int which) {
		attachmentsEditor.removeMoney();
		listener.onHandled();
	}

	/**
	 * Positive button of the too-many-attachments dialog: continues into scaling under
	 * SELECT_SCALE.
	 */
	private void onScaleConfirmed(DialogInterface dialog, int which) {
		startScaleAndSend(RequestCode.SELECT_SCALE);
	}

	private void selectAddressForTo() {
		openAddressBook(RequestCode.SELECT_ADDRESS_FOR_TO_FIELD);
	}

	private void selectAddressForCc() {
		openAddressBook(RequestCode.SELECT_ADDRESS_FOR_CC_FIELD);
	}

	private void selectAddressForBcc() {
		openAddressBook(RequestCode.SELECT_ADDRESS_FOR_BCC_FIELD);
	}

	private void selectAddressForCcBcc() {
		openAddressBook(RequestCode.SELECT_ADDRESS_FOR_CC_BCC_FIELD);
	}

	/**
	 * Opens the address book for a result; the self option is offered only when
	 * shouldUseRecipientAddressBookPicker agrees.
	 */
	private void openAddressBook(RequestCode addressRequestCode) {
		Intent intent;
		if (shouldUseRecipientAddressBookPicker(addressRequestCode)) {
			final String login = senderDelegate.getFromEmail();
			intent = AddressBookActivity.createIntentWithSelf(getActivity(), login);
		} else {
			intent = AddressBookActivity.createIntent(getActivity());
		}

		startActivityForResult(intent, addressRequestCode);
	}

	/**
	 * The sender is offered as a choice only when a from-address is set and that field does not
	 * already contain it; unknown request codes return false.
	 */
	private boolean shouldUseRecipientAddressBookPicker(RequestCode requestCode) {
		final String login = senderDelegate.getFromEmail();
		if (TextUtils.isEmpty(login)) {
			return false;
		}

		switch (requestCode) {
			case SELECT_ADDRESS_FOR_TO_FIELD:
				return !containsAddress(toView, login);
			case SELECT_ADDRESS_FOR_CC_FIELD:
				return !containsAddress(ccView, login);
			case SELECT_ADDRESS_FOR_BCC_FIELD:
				return !containsAddress(bccView, login);
			case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
				return !containsAddress(ccBccView, login);
		}

		return false;
	}

	/**
	 * Compares addresses exactly and ignores display names.
	 */
	private boolean containsAddress(CompoundLetterView recipientView, final String address) {
		for (Rfc822Token token : recipientView.getTokens()) {
			if (TextUtils.equals(token.getAddress(), address)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only RESULT_OK results are dispatched by request code, after persisting any document URI
	 * grants. Separately, result code -2 for a money attach shows a network error, any non-OK
	 * answer to the save-draft dialog discards the message, and scaled attachments are applied
	 * whenever the result carries them, whatever the result code.
	 */
	@Override
	public void onResult(RequestCode requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			takePersistablePermissions(intent);
			switch (requestCode) {
				case SELECT_ADDRESS_FOR_TO_FIELD:
				case SELECT_ADDRESS_FOR_CC_FIELD:
				case SELECT_ADDRESS_FOR_BCC_FIELD:
				case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
					handleAddressResult(requestCode, intent);
					break;
				case GET_ATTACH_FROM_FILE_BROWSER: {
					// The file browser returns selected paths as a string list under EXT_FILE_SET.
					ArrayList<String> selectedFilesPath = intent.getStringArrayListExtra("EXT_FILE_SET");
					if (selectedFilesPath != null) {
						addAttachmentsPresenter.addFiles(selectedFilesPath);
					}
					break;
				}
				case GET_ATTACH_FROM_ANOTHER_APP:
					addAttachmentsPresenter.addFromAnotherApp(intent);
					break;
				case GET_ATTACH_FROM_GALLERY_BROWSER: {
					// The gallery returns a LinkedHashSet; copying it to a list keeps the
					// selection order.
					LinkedHashSet filenames = (LinkedHashSet) intent.getSerializableExtra("EXT_FILE_SET");
					if (filenames != null && !filenames.isEmpty()) {
						ArrayList filenamesList = new ArrayList<>(filenames);
						addAttachmentsPresenter.addFromGallery(filenamesList);
					}
					break;
				}
				case SAVE_DRAFT:
					saveDraft();
					break;
				case TAKE_PHOTO:
					presenter.onPhotoReceived();
					break;
				case GET_ATTACH_FROM_CLOUD:
					addCloudAttachment(intent);
					break;
				case GET_ATTACH_FROM_MINI_CLOUD:
					addMiniCloudAttachment(intent);
					break;
				case ATTACH_MONEY:
					addMoney((AttachMoney) intent.getParcelableExtra("money_result"));
					// Adding money can turn scheduling off, so the schedule state is checked
					// before the account list is rebuilt.
					checkScheduleChanged();
					updateAccountsList();
					break;
				case CANCEL_TRANSACTION:
					cancelMoneyTransaction();
					break;
				default:
					break;
			}
		}
		// Only this request code treats -2 as a network failure; the snackbar goes through the
		// activity when it implements SnackbarUpdater.
		if (resultCode == -2 && requestCode == RequestCode.ATTACH_MONEY) {
			FragmentActivity activity = getActivity();
			AppReporter.from(getContext()).builder()
					.setSnackbarUpdater((activity instanceof SnackbarUpdater) ? (SnackbarUpdater) activity : null)
					.setMessageRes(R.string.network_error).build().show();
		}
		// Any result other than OK from the save-draft dialog leaves without saving.
		if (resultCode != Activity.RESULT_OK && requestCode == RequestCode.SAVE_DRAFT) {
			discardAndExit();
		}

		// After scaling, the edited entries replace the old ones, and the flow continues with a
		// send or a draft save depending on which request code started the scaling.
		if (intent != null && intent.hasExtra("extra_scaled_attachments")) {
			switch (requestCode) {
				case SELECT_SCALE: {
					List updatedEntries = (List) intent.getSerializableExtra("extra_scaled_attachments");
					attachmentsEditor.replaceAttachments(updatedEntries);
					sendMessage();
					break;
				}
				case SELECT_DRAFT_SCALE: {
					List updatedEntries = (List) intent.getSerializableExtra("extra_scaled_attachments");
					attachmentsEditor.replaceAttachments(updatedEntries);
					saveToDrafts();
					break;
				}
				default:
					break;
			}
		}
	}

	private void addMoney(AttachMoney money) {
		attachmentsEditor.addMoney(money);
	}

	private void addCloudAttachment(Intent intent) {
		addAttachments(AttachEntryFactory.createFromCloud(getContext(), intent));
	}

	/**
	 * Nothing happens when the cloud picker feature is not registered or the result carries no
	 * files tag.
	 */
	private void addMiniCloudAttachment(Intent data) {
		CloudPickerFeature cloudPickerFeature = Features.INSTANCE.getFeature(CloudPickerFeature.class);
		if (cloudPickerFeature == null) {
			return;
		}

		String filename = cloudPickerFeature.getSelectedFilesTag(data);
		if (filename == null) {
			return;
		}

		addAttachmentsPresenter.addFromCloud(filename);
	}

	/**
	 * A missing or unknown user_action is ignored.
	 */
	private void handleAddressResult(RequestCode requestCode, Intent intent) {
		String addressAction = intent.getStringExtra("user_action");
		if (addressAction != null) {
			switch (addressAction) {
				case "contact_chosen":
					handleContactChosen(requestCode, intent);
					break;
				case "mail_to_myself_clicked":
					handleMailToMyself(requestCode);
					break;
			}
		}
	}

	/**
	 * The chosen email is excluded from every recipient adapter so it is no longer suggested, then
	 * added as a bubble; an empty display name falls back to the email itself.
	 */
	private void handleContactChosen(RequestCode requestCode, Intent intent) {
		String contactEmail = intent.getStringExtra("contact_email");
		String contactDisplayName = intent.getStringExtra("contact_display_name");
		if (contactEmail != null && !TextUtils.isEmpty(contactEmail)) {
			for (ExcludableEmailAdapter adapter : getExcludableAdapters()) {
				adapter.exclude(contactEmail);
			}

			if (TextUtils.isEmpty(contactDisplayName)) {
				contactDisplayName = contactEmail;
			}
			focusRecipientField(new EmailBubble(contactEmail, contactDisplayName), requestCode);
		}
	}

	protected Iterable<ExcludableEmailAdapter> getExcludableAdapters() {
		return excludableAdapters;
	}

	private void focusRecipientField(EmailBubble emailBubble, RequestCode requestCode) {
		switch (requestCode) {
			case SELECT_ADDRESS_FOR_TO_FIELD:
				toView.addBubble(emailBubble);
				toView.requestFocus();
				break;
			case SELECT_ADDRESS_FOR_CC_FIELD:
				ccView.addBubble(emailBubble);
				ccView.requestFocus();
				break;
			case SELECT_ADDRESS_FOR_BCC_FIELD:
				bccView.addBubble(emailBubble);
				bccView.requestFocus();
				break;
			case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
				ccBccView.requestFocus();
				ccView.addBubble(emailBubble);
				break;
			default:
				break;
		}
	}

	/**
	 * The display name is the part before "@", so "name@host" is shown as "name"; an address
	 * without "@" or starting with it adds nothing.
	 */
	private void handleMailToMyself(RequestCode requestCode) {
		final String login = senderDelegate.getFromEmail();
		final int index = login.indexOf("@");
		if (index > 0) {
			focusRecipientField(new EmailBubble(login, login.substring(0, index)), requestCode);
		}
	}

	@Override
	public void onPhotoTaken() {
		addFilesFromUris(newPhotoFilePath);
	}

	/**
	 * Does nothing while detached; the factory receives the current attachments together with the
	 * new URIs.
	 */
	private void addFilesFromUris(String... uris) {
		if (isAdded()) {
			ArrayList<MailAttacheEntry> alreadyAttachedEntries = attachmentsEditor.getAllAttachments();
			addAttachments(AttachEntryFactory.createFromUris(requireContext().getContentResolver(), Arrays.asList(uris), alreadyAttachedEntries));
		}
	}

	/**
	 * Without a from-address the general signature is used; with one, the per-address signature or
	 * an empty string. A blank result becomes "", anything else gets the "\n\n--\n" separator, so
	 * "Regards" becomes "\n\n--\nRegards".
	 */
	public static String getSignature(Context context, String fromEmail) {
		String signature;
		if (TextUtils.isEmpty(fromEmail)) {
			signature = BaseSettingsActivity.getSignature(context);
		} else {
			String personalized = BaseSettingsActivity.getSignature(context, fromEmail);
			signature = personalized != null ? personalized : "";
		}
		if (TextUtils.isEmpty(signature.trim())) {
			signature = "";
		} else {
			signature = "\n\n--\n" + signature;
		}
		return signature;
	}

	public Locale getLocale() {
		return getResources().getConfiguration().locale;
	}

	/**
	 * Renders the body to HTML for the current login and locale, with an empty content entity and
	 * empty attachment metadata.
	 */
	public String buildHtmlBody(HtmlBodyFactory.BodyPlain body) {
		return getHtmlBodyFactory().getBodyHtml(getContext(), body, getLogin(), getLocale(),
				MessageContentEntityImpl.empty(), HtmlBodyFactory.emptyAttachMetadata(getContext()),
				true);
	}

	protected BaseAttachmentsAdapter createAttachmentsAdapter() {
		return new AttachmentsEditAdapter(getActivity(), new ArrayList<>(), getLogin(), deleteAttachmentCallback, AttachLocation.MAIL_WRITE);
	}

	/**
	 * The editor must exist before refreshAttachmentsUi reads it; the strip scrolls horizontally.
	 */
	private void initAttachmentsGallery() {
		attachmentsRecycler = (RecyclerView) rootLayout.findViewById(R.id.attachments_gallery);
		attachmentsEditor = new AttachmentsEditor();
		attachCountLabel = (ErrorTextView) rootLayout.findViewById(R.id.mailbox_attach_count_label);
		attachmentsAdapter = createAttachmentsAdapter();
		attachmentsEditor.setOnAttachChangedListener(attachChangedListener);
		refreshAttachmentsUi();

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		attachmentsRecycler.setItemAnimator(new SimpleAnimation());
		attachmentsRecycler.addItemDecoration(new AttachmentsInReadMailDecorator(getActivity()));
		attachmentsRecycler.setLayoutManager(layoutManager);
		attachmentsRecycler.setAdapter(attachmentsAdapter);
		attachmentsRecycler.setAccessibilityDelegateCompat(new AccessibilityUtils.RecyclerAsTabViewDelegate(attachmentsRecycler, 0));
	}

	/**
	 * Strip, label and divider are visible exactly when any regular or money attachment exists,
	 * and the label count adds both kinds. updateMoneyWarning runs last because it overrides the
	 * divider's visibility.
	 */
	private void refreshAttachmentsUi() {
		final int visibility = hasAnyAttachments() ? View.VISIBLE : View.GONE;
		final List<MailAttacheEntry> regularAttaches = new ArrayList<>(attachmentsEditor.getAttachments());
		if (hasAnyAttachments()) {
			final String attachmentsStringValue =
					AttachmentHelper.getAttachmentsDescription(requireActivity(),
							regularAttaches.size() + getMoneyAttaches().size(), regularAttaches);
			attachCountLabel.setText(attachmentsStringValue);
		}
		attachmentsRecycler.setVisibility(visibility);
		attachCountLabel.setVisibility(visibility);
		rootLayout.findViewById(R.id.gray_line_divider3).setVisibility(visibility);
		updateMoneyWarning();
	}

	/**
	 * With money attached the warning is shown, the upper divider becomes INVISIBLE so it keeps
	 * its space, and the lower divider is removed.
	 */
	private void updateMoneyWarning() {
		final boolean hasMoney = attachmentsEditor.hasMoney();
		final int visibility = hasMoney ? View.VISIBLE : View.GONE;
		rootLayout.findViewById(R.id.money_warning).setVisibility(visibility);
		if (hasMoney) {
			rootLayout.findViewById(R.id.gray_line_divider3).setVisibility(View.INVISIBLE);
			rootLayout.findViewById(R.id.notice_warning_divider).setVisibility(View.GONE);
			TextSetterCompat.setText((TextView) rootLayout.findViewById(R.id.warning_message),
					R.string.transaction_notice_text);
		}
	}

	private boolean hasAttachmentsInEditor() {
		return getAttachmentsCount() > 0;
	}

	private boolean hasAnyAttachments() {
		return hasAttachmentsInEditor() || !getMoneyAttaches().isEmpty();
	}

	/**
	 * The limit of 100 is formatted into the message; the positive button runs the given action,
	 * the negative one only cancels.
	 */
	private AlertDialog createTooManyAttachmentsDialog(DialogInterface.OnClickListener action) {
		String message = getString(R.string.new_letter_too_many_attachments, String.valueOf(100));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.error).setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.new_letter_send, action)
				.setNegativeButton(com.vk.qr.R.string.cancel, (dialog, which) -> dialog.cancel());
		return builder.create();
	}

	/**
	 * Any older dialog is dismissed first so alertDialog references at most one, and an open
	 * progress dialog is closed.
	 */
	protected void showTooManyAttachments() {
		dismissScaleDialog();
		alertDialog = createTooManyAttachmentsDialog((dialog, which) -> onScaleConfirmed(dialog, which));
		alertDialog.show();
		dismissProgressDialog();
	}

	private void dismissScaleDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Only To, Cc and Bcc get delegates, since the combined field is hidden when accessibility is
	 * on.
	 */
	private void setupAccessibilityDelegates() {
		setupAccessibility(toView, NewMailAccessibilityDelegate.LetterViewType.TO);
		setupAccessibility(ccView, NewMailAccessibilityDelegate.LetterViewType.CC);
		setupAccessibility(bccView, NewMailAccessibilityDelegate.LetterViewType.BCC);
	}

	private void setupAccessibility(CompoundLetterView view, NewMailAccessibilityDelegate.LetterViewType type) {
		accessibilityDelegate.bindDescription(view, type);
		accessibilityDelegate.bindActions(view, type);
	}

	/**
	 * The size limit is the mail quota when quotas are enabled, otherwise a fixed 26214400. The
	 * scale dialog opens with the request code that started scaling when the creator says scaling
	 * can help; otherwise an error names the formatted limit.
	 */
	@Override
	public void onScaleDataReady(@NonNull ScaleDialogData scaleDialogData) {
		CalcImageAttachSizes.AttachScalesData scalesData = scaleDialogData.getScalesData();
		long attachSizeLimit;
		if (mailQuotasStorage.isQuotasEnabled()) {
			attachSizeLimit = mailQuotasStorage.getMailQuota();
		} else {
			attachSizeLimit = 26214400L;
		}
		ScaleImageAttachesDialog.Creator scaleDialogCreator =
				new ScaleImageAttachesDialog.Creator(
						scalesData, isCloudAttachmentsEnabled(), attachSizeLimit
				);
		if (scaleDialogCreator.canScale()) {
			showScaleDialog(scaleDialogCreator, scaleDialogData.getRequestCode());
		} else {
			AppReporter.from(getContext()).builder()
					.setSnackbarUpdater(this)
					.setFormattedMessage(R.string.attachments_too_big, UtilExtensionsKt.formatSize(attachSizeLimit))
					.build()
					.show();
		}
	}

	protected boolean isCloudAttachmentsEnabled() {
		return commonDataManager.isFeatureEnabled(senderDelegate.getLogin(), MailFeature.CLOUD_ATTACHMENTS, getContext());
	}

	private void showScaleDialog(ScaleImageAttachesDialog.Creator scaleDialogCreator, RequestCode requestCode) {
		ResultReceiverDialog scaleDialogCompose = scaleDialogCreator.createDialog(R.string.scale_attach_dialog_title);
		scaleDialogCompose.setResultReceiver(this, requestCode);
		getFragmentManager().beginTransaction().add(scaleDialogCompose, "compress_dialog").commitAllowingStateLoss();
	}

	/**
	 * Needs the schedule feature for the login and no money attachments, so attaching money turns
	 * scheduling off through checkScheduleChanged.
	 */
	protected boolean isScheduleAllowed() {
		return commonDataManager.isFeatureEnabled(senderDelegate.getLogin(), MailFeature.SCHEDULE_SEND, getContext())
				&& getMoneyAttaches().isEmpty();
	}

	/**
	 * Multi-window exists only from API level N, so earlier levels always report false.
	 */
	private boolean isInMultiWindowMode() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& getActivity() != null && getActivity().isInMultiWindowMode();
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		updateEmojiSwitcherVisibility();
	}

	/**
	 * With copy-to-self enabled, the profile address goes into both Bcc and the combined field;
	 * only the fresh-start path in restoreState calls this.
	 */
	private void fillDefaultRecipients() {
		MailboxProfile profile = commonDataManager.getMailboxContext().getProfile();
		if (profile != null && BaseSettingsActivity.isCopyToSelfEnabled(getActivity())) {
			bccView.addBubble(new EmailBubble(profile.getLogin()));
			ccBccView.addBubble(new EmailBubble(profile.getLogin()));
		}
	}

	private void initClipboardDelegate(Bundle savedInstanceState) {
		clipboardDelegate = new NewMailClipboardDelegate(this, requireContext(), this, rootLayout, savedInstanceState);
	}

	/**
	 * The sender delegate is restored before mailQuotasStorage is built, because the storage is
	 * created for getLogin. An IllegalArgumentException while checking scheduling ends the
	 * activity with an error toast. The cloud-files tag is passed on even when it is absent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonDataManager = CommonDataManager.from(getActivity());
		final String login = getProfileLogin();
		LOG.d("EmptyLogin edit fragment has login: " + login);
		senderDelegate = new NewMailSenderDelegate(this, login);
		if (savedInstanceState != null) {
			senderDelegate.restoreState(savedInstanceState);
		}
		mailQuotasStorage = new SharedPrefMailQuotasStorage(requireContext(), getLogin());
		setHasOptionsMenu(true);
		loadContacts();
		try {
			scheduleEnabled = isScheduleAllowed();
		} catch (IllegalArgumentException e) {
			final Activity activity = getActivity();
			if (activity != null) {
				Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
				activity.finish();
			} else {
				scheduleEnabled = false;
			}
		}
		addAttachmentsPresenter = getPresenterFactory().createAddAttachmentsPresenter(this);
		if (getArguments() != null) {
			final String cloudFilesTag = getArguments().getString("cloud_files_tag");
			addAttachmentsPresenter.addFromCloud(cloudFilesTag);
		}
		bigBundleSaveConfig = ConfigurationRepository.from(requireContext()).getConfiguration().getBigBundleSaveConfig();
		if (bigBundleSaveConfig.isEnabled()) {
			bundleStorageViewModel = ViewModelObtainerKt.obtainViewModel(this, BundleStorageViewModel.class, this);
		}
	}

	/**
	 * Finds a scale progress dialog left from before recreation by its tag, so
	 * isScaleProgressShowing still blocks a second scaling run.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		scaleProgressDialog = (ScaleImageAttachesProgressDialog)
				requireActivity().getSupportFragmentManager().findFragmentByTag("scale_progress_dialog");
	}

	/**
	 * Each start resets the counter, so only saves since this start count toward the bundle size
	 * maximum.
	 */
	@Override
	public void onStart() {
		super.onStart();
		savedStateBytes = 0;
	}

	/**
	 * Needs the views from createView; refreshes the sender, task description and show counter,
	 * then rebuilds recipient adapters, which use that counter.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isViewCreated) {
			refreshSenderUi();
			updateTaskDescription(subjectView.getText());
			showCounter = ShowCounters.from(getActivity());
			refreshRecipientViews();
			presenter.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		requireActivity().overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
	}

	/**
	 * The menu resource comes from the toolbar configuration.
	 */
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		inflater.inflate(toolbarManager.getConfiguration().getNewMailMenu(), menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Home either discards an empty message or asks about a draft; the send action runs trySend.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onHomePressed();
			return true;
		}
		if (itemId == R.id.toolbar_action_send) {
			trySend();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onHomePressed() {
		if (isMessageEmpty()) {
			discardAndExit();
		} else {
			showSaveDraftDialog();
		}
	}

	/**
	 * Back first closes the emoji popup. An empty message returns false so the host handles back;
	 * otherwise the save-draft dialog opens and back is consumed.
	 */
	@Override
	public boolean onBackPressed() {
		if (isEmojiPanelShown()) {
			hideEmojiPanel();
			return true;
		}
		if (isMessageEmpty()) {
			return false;
		}
		showSaveDraftDialog();
		return true;
	}

	/**
	 * Cancels a cancelable pending money transaction before finishing the activity.
	 */
	private void discardAndExit() {
		cancelPendingMoney();
		getActivity().finish();
		MailAppDependencies.analytics(getContext()).editMessageAction("Cancel");
	}

	/**
	 * A body equal to the default signature counts as empty, so an untouched compose closes
	 * without a prompt.
	 */
	protected boolean isMessageEmpty() {
		return !getAttachmentsEditor().hasChanges()
				&& TextUtils.isEmpty(toView.getAddresses())
				&& TextUtils.isEmpty(ccView.getAddresses())
				&& TextUtils.isEmpty(bccView.getAddresses())
				&& bodyView.getText().toString().equals(getDefaultSignature())
				&& subjectView.getText().length() == 0;
	}

	/**
	 * The answer returns through onResult as SAVE_DRAFT: OK runs saveDraft, anything else
	 * discards.
	 */
	protected void showSaveDraftDialog() {
		ResultReceiverDialog dialog = AlertResultReceiverDialog.newInstance(R.string.mapp_save_draft_progress,
				R.string.mapp_save_draft, R.string.yes, R.string.no);
		dialog.setResultReceiver(this, RequestCode.SAVE_DRAFT);
		getFragmentManager().beginTransaction().add(dialog, "save_draft").commitAllowingStateLoss();
	}

	/**
	 * Opens the system date settings in a new task.
	 */
	protected void openDateSettings() {
		Intent intent = new Intent("android.settings.DATE_SETTINGS");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
	}

	/**
	 * Shows the scaling progress, wiring its cancel action to the given listener, with this
	 * fragment as target under CANCEL_LOADING.
	 */
	@Override
	public void showScaleProgress(@NonNull Cancelable onCancelListener) {
		scaleProgressDialog =
				ScaleImageAttachesProgressDialog.newInstance(requireActivity());
		scaleProgressDialog.setCancelListener(onCancelListener);
		scaleProgressDialog.setTargetFragment(this, RequestCode.CANCEL_LOADING.id());
		getParentFragmentManager().beginTransaction().add(scaleProgressDialog,
				"scale_progress_dialog")
				.commitAllowingStateLoss();
	}

	@Override
	public void dismissScaleProgress() {
		if (scaleProgressDialog != null) {
			scaleProgressDialog.dismissAllowingStateLoss();
			scaleProgressDialog = null;
		}
	}

	protected SendingMessageStrategy createSendingStrategy() {
		return new NewMessageSendingStrategy();
	}

	/**
	 * Replaces the phrase only when it starts the text or a line and is followed by a space, a
	 * newline or the end of the text; otherwise returns null. Example: "Fwd: hi" with "Fwd:" is
	 * found at 0, the next character at 4 is a space, so it is replaced; "xFwd: hi" returns null.
	 * replaceFirst hits the same first occurrence that indexOf found.
	 */
	protected static String replaceFirstWord(String originalBodyText, String phrase, String replacement) {
		final int indexOfPhrase = originalBodyText.indexOf(phrase);
		if (indexOfPhrase != -1 && (indexOfPhrase <= 0 || originalBodyText.charAt(indexOfPhrase - 1) == '\n')) {
			int indexNext = indexOfPhrase + phrase.length() - 1;
			if (indexNext != originalBodyText.length() - 1) {
				if (indexNext >= originalBodyText.length()) {
					return null;
				}
				indexNext = indexNext + 1;
				if (originalBodyText.charAt(indexNext) != ' ' && originalBodyText.charAt(indexNext) != '\n') {
					return null;
				}
			}
			return originalBodyText.replaceFirst(Pattern.quote(phrase), replacement);
		}
		return null;
	}

	/**
	 * Replaces the phrase only when its last occurrence ends the string: "text--" with "--" and
	 * "!" gives "text!", while "a--b" gives null.
	 */
	@Nullable
	private static String replaceLastSuffix(String string, String phrase, String replacement) {
		final int lastIndexOf = string.lastIndexOf(phrase);
		if (lastIndexOf > -1) {
			if (lastIndexOf == string.length() - phrase.length()) {
				return string.substring(0, lastIndexOf) + replacement;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * The first argument is the text searched and forward is the part replaced, both passed
	 * through in that order after logging.
	 */
	protected String replaceLastSuffixLogged(String phrase, String forward, String replacement) {
		LOG.d(forward + " > " + replacement);
		return replaceLastSuffix(phrase, forward, replacement);
	}

	/**
	 * These return null here, so fillSendParams sends no forward, reply or sending-mode id for a
	 * new mail.
	 */
	@Nullable
	protected String getForwardMessageId() {
		return null;
	}

	@Nullable
	protected String getReplyMessageIdOrNull() {
		return null;
	}

	@Nullable
	protected String getSendingModeMessageId() {
		return null;
	}

	public String getBodyText() {
		return bodyView.getText().toString();
	}

	/**
	 * Builds a new action builder on every call.
	 */
	@Override
	@NonNull
	public ActionBuilder<?> createActionBuilder() {
		final Context context = requireContext();
		final CommonDataManager commonDataManager = CommonDataManager.from(context);
		return new ActionBuilderImpl<>(context, commonDataManager);
	}

	/**
	 * A new mail has no draft type and is sent as NEW_MAIL.
	 */
	protected @Nullable
	DraftType getDraftType() {
		return null;
	}

	public SendMessageType getSendMessageType() {
		return SendMessageType.NEW_MAIL;
	}

	/**
	 * Copies the form into the send parameters. The HTML body is built from the plain body just
	 * stored; the from-address is set only when an alias or delegate is chosen;
	 * getAttachmentsStateForSave refreshes upload types first. The send date goes in whole
	 * seconds, so 1700000000123 ms becomes 1700000000, and 0 stands for no schedule.
	 */
	@Override
	public void fillSendParams(SendMessagePersistParamsImpl sendMessageParams) {
		sendMessageParams.setTo(toView.getAddresses());
		sendMessageParams.setSubject(subjectView.getText().toString());
		sendMessageParams.setMessageBodyPlain(getBodyText());
		sendMessageParams.setMessageBodyHtml(buildHtmlBody(
				HtmlBodyFactory.BodyPlain.from(sendMessageParams.getMessageBodyPlain())));
		sendMessageParams.setCc(ccView.getAddresses());
		sendMessageParams.setBcc(bccView.getAddresses());
		sendMessageParams.setLogin(getLogin());
		if (senderDelegate.isAliasSelected() || senderDelegate.isDelegateSelected()) {
			sendMessageParams.setFrom(senderDelegate.getFromEmail());
		}

		final AttachmentsEditor.State attachmentsState = getAttachmentsStateForSave();
		sendMessageParams.saveAttachmentsEditorState(attachmentsState, 100);
		sendMessageParams.setSendMessageType(getSendMessageType());
		sendMessageParams.setSendingModeMessageId(getSendingModeMessageId());
		sendMessageParams.setDraftType(getDraftType());
		sendMessageParams.setForwardMessageId(getForwardMessageId());
		sendMessageParams.setReplyMessageId(getReplyMessageIdOrNull());
		final Date date = sendDate;
		sendMessageParams.setSendDate(date == null ? 0L : date.getTime() / 1000L);
		sendMessageParams.setHtmlBodyFactory(getHtmlBodyFactory().name());
		sendMessageParams.setTransactionCategory(MailItemTransactionCategory.NO_CATEGORIES);
	}

	@Override
	public void startSending(@NonNull SendMessagePersistParamsImpl sendMessageParams) {
		SendMailService.start(requireContext(), sendMessageParams);
	}

	/**
	 * Logs the enqueue, then leaves the screen.
	 */
	@Override
	public void onMessageSent(@NonNull SendMessageParams params) {
		logSendEnqueued(new HashMap<>(), params);
		finishAfterSend();
	}

	/**
	 * A host activity implementing OnSendCompleteListener decides what happens next; any other
	 * activity is finished.
	 */
	private void finishAfterSend() {
		final Activity activity = requireActivity();
		if (activity instanceof OnSendCompleteListener) {
			((OnSendCompleteListener) activity).onSendComplete();
		} else {
			activity.finish();
		}
	}

	/**
	 * Subclasses pass a map with their own entries; this adds recipients type, message type and
	 * opening route, sends the extra funnel event for a self-mail from the popup, then logs the
	 * enqueue.
	 */
	@CallSuper
	protected void logSendEnqueued(Map<String, String> params, SendMessageParams sendParams) {
		final String recipientsType = getRecipientsType(sendParams);
		params.put("recipients_type", recipientsType);
		params.put("type", getSendMessageType().getAnalyticsName());
		final WayToOpenNewEmail way = getWayToOpen();
		params.put("opened_from", way.getAnalyticsName());
		if (isEmailToMyselfFromPopup(recipientsType, way)) {
			MailAppDependencies.analytics(getContext()).newEmailPopupEmailToMyselfFunnelEvent();
		}
		MailAppDependencies.analytics(getContext()).messageSendEnqueue(params);
	}

	/**
	 * Classifies To tokens by whether the address contains the login as a substring. Example:
	 * "a@x, me@x" with login "me@x" gives current_and_others, and an empty To gives others_only.
	 */
	private String getRecipientsType(SendMessageParams params) {
		final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(params.getTo());
		boolean hasOthers = false;
		boolean hasCurrent = false;
		for (Rfc822Token token : tokens) {
			if (!TextUtils.isEmpty(token.getAddress())) {
				if (token.getAddress().contains(params.getLogin())) {
					hasCurrent = true;
				} else {
					hasOthers = true;
				}
			}
		}
		return hasOthers && hasCurrent ? "current_and_others" : hasCurrent ? "current_only" : "others_only";
	}

	/**
	 * True only for a mail to oneself alone, opened from the popup's self-mail entry.
	 */
	private boolean isEmailToMyselfFromPopup(String recipientsType, WayToOpenNewEmail way) {
		return "current_only".equals(recipientsType) && way == WayToOpenNewEmail.NEW_EMAIL_POPUP_EMAIL_TO_MYSELF;
	}

	/**
	 * Upload types are refreshed before the state is taken, so saved entries carry current types.
	 */
	protected AttachmentsEditor.State getAttachmentsStateForSave() {
		updateUploadTypes();
		final AttachmentsEditor.State attachEditorState = getAttachmentsEditor().getState();
		logAddedAttachments(attachEditorState);

		return attachEditorState;
	}

	private void logAddedAttachments(AttachmentsEditor.State state) {
		final StringBuilder sbAddedAttachesUris = new StringBuilder("Added attachments:\n");
		for (MailAttacheEntry entry : state.getAddedAttachments()) {
			sbAddedAttachesUris.append(entry.getUri()).append('\n');
		}
		LOG.d(sbAddedAttachesUris.toString());
	}

	/**
	 * With quotas enabled, AttachmentUploadTypeSetter decides and nothing else runs. Without cloud
	 * attachments every entry uses DEFAULT.
	 */
	private void updateUploadTypes() {
		if (mailQuotasStorage.isQuotasEnabled()) {
			new AttachmentUploadTypeSetter(getAttachmentsEditor(), mailQuotasStorage)
					.apply(isCloudAttachmentsEnabled());
			return;
		}
		List<MailAttacheEntry> entries = getAttachmentsEditor().getAllAttachments();
		if (isCloudAttachmentsEnabled()) {
			// The budget for DEFAULT uploads is 26214400 minus the size of attachments already on
			// the message.
			long maxUploadByDefaultSize = 26214400L
					- attachmentsEditor.getAttachmentsSize(attachmentsEditor.getExistingAttachments());
			long attachesCount = 0L;
			long uploadTotalSize = 0L;

			// First pass: entries below 20 always use DEFAULT and count toward the total and the
			// count.
			for (MailAttacheEntry entry : entries) {
				long fileSize = entry.getFileSizeInBytes();
				LOG.d("Check attach " + entry.getLogIdentifier() + " with size " + entry.getFileSizeInBytes() + " to use DEFAULT upload");
				if (fileSize < 20L) {
					attachesCount++;
					uploadTotalSize = uploadTotalSize + fileSize;
					entry.setUploadType(UploadType.DEFAULT);
					LOG.d("Set DEFAULT upload for attach " + entry.getLogIdentifier());
				}
			}
			// Second pass, in list order: every remaining entry adds to the running total and
			// count, and goes to CLOUD when it comes from the mini cloud, the total exceeds the
			// budget, or the count exceeds 100. Example with budget 26214400: sizes 10, 15000000
			// and 15000000 give totals 10, 15000010 and 30000010, so the first large file stays
			// DEFAULT and the second goes to CLOUD. The total also grows for CLOUD entries, so
			// once the budget is exceeded every later large entry goes to CLOUD too.
			for (MailAttacheEntry entry : entries) {
				long fileSize = entry.getFileSizeInBytes();
				LOG.d("Check attach " + entry.getLogIdentifier() + " with size " + entry.getFileSizeInBytes() + " to use CLOUD upload");
				if (fileSize >= 20L) {
					uploadTotalSize = uploadTotalSize + fileSize;
					attachesCount++;
					boolean isMiniCloud = entry.getSourceType() == MailAttacheEntry.SourceType.MINICLOUD;
					boolean isSizeExceededLimit = uploadTotalSize > maxUploadByDefaultSize;
					boolean isCountExceededLimit = attachesCount > 100L;
					UploadType newUploadType;
					if (isMiniCloud || isSizeExceededLimit || isCountExceededLimit) {
						newUploadType = UploadType.CLOUD;
					} else {
						newUploadType = UploadType.DEFAULT;
					}
					LOG.d("Set " + newUploadType + " for attach "
							+ entry.getLogIdentifier()
							+ ": isMiniCloud=" + isMiniCloud
							+ "; isSizeExceededLimit=" + isSizeExceededLimit
							+ "; isCountExceededLimit=" + isCountExceededLimit);
					entry.setUploadType(newUploadType);
				}
			}
		} else {
			for (MailAttacheEntry entry : entries) {
				entry.setUploadType(UploadType.DEFAULT);
			}
		}
	}

	/**
	 * The restored path rebuilds Cc/Bcc visibility, recipients, photo path, attachments and send
	 * date; attachments come from the view model store when they were saved there, arriving later
	 * in onBundleLoaded, otherwise from the bundle. A fresh start fills copy-to-self recipients,
	 * handles the photo action and reads a sticker pack from the intent.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			final boolean isCcBccVisible = savedInstanceState.getBoolean("cc_bcc_visible");
			((NewMailHeaderView) rootLayout.findViewById(R.id.header)).setCcBccVisible(isCcBccVisible);
			restoreRecipients(savedInstanceState, "to", toView);
			restoreRecipients(savedInstanceState, "cc", ccView);
			restoreRecipients(savedInstanceState, "bcc", bccView);
			restoreRecipients(savedInstanceState, "cc_bcc", ccBccView);

			restorePhotoFilePath(savedInstanceState);

			attachmentsInFile = savedInstanceState.getBoolean("attachments_state_in_file", false);
			if (bigBundleSaveConfig.isEnabled() && attachmentsInFile) {
				LOG.i("Restore attachments from file");
				getBundleStorageViewModel().load();
			} else {
				LOG.i("Restore attachments from bundle");
				restoreAttachmentsState(savedInstanceState);
			}
			restoreSendDate(savedInstanceState);
		} else {
			fillDefaultRecipients();
			handleNewMailPhotoAction();
			readStickerPackFromIntent();
		}
	}

	/**
	 * The schedule row starts hidden and the button shows only when scheduling is enabled; the
	 * time label is not focusable but still reacts to clicks.
	 */
	private void initScheduleViews() {
		scheduleLayout = (LinearLayout) rootLayout.findViewById(R.id.schedule_layout);
		scheduleLayout.setVisibility(View.GONE);
		scheduleButton = rootLayout.findViewById(R.id.schedule_btn);
		scheduleButton.setVisibility(scheduleEnabled ? View.VISIBLE : View.GONE);
		scheduleButton.setOnClickListener(new SetScheduleClickListener());
		scheduleTimeLabel = (TextView) scheduleLayout.findViewById(R.id.schedule_time_label);
		scheduleTimeLabel.setFocusable(false);
		scheduleTimeLabel.setOnClickListener(new ChangeScheduleClickListener());
		ImageButton scheduleCancelButton = (ImageButton) scheduleLayout.findViewById(R.id.cancel_schedule_btn);
		scheduleCancelButton.setOnClickListener(new CloseScheduleClickListener());
	}

	private void restorePhotoFilePath(Bundle savedInstanceState) {
		newPhotoFilePath = savedInstanceState.getString("new_photo_file_path");
	}

	private void restoreAttachmentsState(Bundle savedInstanceState) {
		AttachmentsEditor.State state = (AttachmentsEditor.State) savedInstanceState.getSerializable("attachments_editor_state");
		if (state != null) {
			restoreAttachmentsEditor(state);
		}
	}

	/**
	 * The new editor gets the listener again because it is a fresh instance; upload types are
	 * recomputed, the adapter is filled, then onAttachmentsChanged refreshes labels, errors and
	 * the schedule state.
	 */
	protected void restoreAttachmentsEditor(AttachmentsEditor.State state) {
		attachmentsEditor = new AttachmentsEditor(state);
		attachmentsEditor.setOnAttachChangedListener(attachChangedListener);
		updateUploadTypes();
		final ArrayList<MailAttacheEntry> entries = attachmentsEditor.getAllAttachments();
		final ArrayList<AttachableEntity> items = new ArrayList<>();
		items.addAll(entries);
		items.addAll(getMoneyAttaches());
		attachmentsAdapter.setItems(items);
		onAttachmentsChanged();
		checkScheduleChanged();
	}

	/**
	 * Clears attachmentsInFile as well, so a later restore reads the bundle.
	 */
	private void saveAttachmentsToBundle(Bundle outState, AttachmentsEditor.State state) {
		LOG.i("Save attachments to bundle");
		attachmentsInFile = false;
		outState.putBoolean("attachments_state_in_file", false);
		outState.putSerializable("attachments_editor_state", state);
	}

	/**
	 * Without a saved date, sendDate keeps its value; the views are updated either way.
	 */
	private void restoreSendDate(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("send_date")) {
			sendDate = new Date(savedInstanceState.getLong("send_date"));
		}
		updateScheduleViews();
	}

	/**
	 * Each saved string is one token's text and is tokenized again before becoming bubbles.
	 */
	private void restoreRecipients(Bundle savedInstanceState, final String key,
	                               CompoundLetterView recipientsView) {
		final List<String> stringList = savedInstanceState.getStringArrayList(key);
		if (stringList != null) {
			for (String str : stringList) {
				addRecipientTokens(Rfc822Tokenizer.tokenize(str), recipientsView);
			}
		}
	}

	private static ArrayList<String> toStringList(List<Rfc822Token> tokens) {
		final ArrayList<String> result = new ArrayList<>();
		for (Rfc822Token token : tokens) {
			result.add(token.toString());
		}
		return result;
	}

	/**
	 * Relies on the presenter already existing, which createView guarantees by creating it before
	 * restoreState.
	 */
	private void handleNewMailPhotoAction() {
		if (TextUtils.equals(requireActivity().getIntent().getAction(),
				getString(R.string.action_new_mail_photo))) {
			presenter.onNewMailPhotoAction();
		}
	}

	private void readStickerPackFromIntent() {
		Intent intent = requireActivity().getIntent();
		if (TextUtils.equals(intent.getAction(), getString(R.string.action_new_mail_with_sticker))) {
			stickerPackName = intent.getStringExtra("sticker-pack-name");
		}
	}

	/**
	 * The configuration is created at the start of createView, before this is read.
	 */
	protected int getLayoutResId() {
		return configuration.getHeaderLayout();
	}

	private void setAdjustResizeSoftInput() {
		requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Steps run in dependency order: the configuration before the header inflate, the toolbar
	 * manager before the account adapter and updateToolbar, the attachment gallery and schedule
	 * views before restoreState, and the presenter before restoreState. Only a fresh start focuses
	 * To.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setAdjustResizeSoftInput();

		configuration = new NewMailConfigurationFactory().create();

		final View headerView = inflater.inflate(getLayoutResId(), container, false);
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.new_mail_fragment, container, false);
		messageContainer = (MailMessageContainer) rootLayout.findViewById(R.id.mailbox_mailmessage_content_view);
		messageContainer.setHeader(headerView);
		messageContainer.getWebView().setVisibility(View.GONE);
		updateHeaderView();
		toolbarManager = CastUtils.cast(requireActivity(), ToolbarManagerResolver.class).getToolbarManager();
		int defaultSpinnerItemLayout = toolbarManager.getConfiguration().getAccountSpinnerItemLayout();
		accountChooserAdapter = new AccountChooserSpinnerAdapter(getActivity(), defaultSpinnerItemLayout);
		updateToolbar();
		initClipboardDelegate(savedInstanceState);
		ViewGroup coordinatorLayout = (ViewGroup) rootLayout.findViewById(R.id.coordinator_layout);
		snackbarUpdater = new MailSnackbarUpdaterImpl(coordinatorLayout, inflater, getContext());
		toView = (CompoundLetterView) rootLayout.findViewById(R.id.to);
		setupRecipientIconListener(toView, toIconListener, true);
		toView.setAddButtonDescription(getString(R.string.acs_add_to));

		ccView = (CompoundLetterView) rootLayout.findViewById(R.id.copy);
		setupRecipientIconListener(ccView, ccIconListener, true);
		ccView.setAddButtonDescription(getString(R.string.acs_add_copy));

		bccView = (CompoundLetterView) rootLayout.findViewById(R.id.blind_copy);
		setupRecipientIconListener(bccView, bccIconListener, true);
		bccView.setAddButtonDescription(getString(R.string.acs_add_blind_copy));

		ccBccView = (CompoundLetterView) rootLayout.findViewById(R.id.copy_blind_copy);
		setupRecipientIconListener(ccBccView, ccBccIconListener, false);
		initAttachmentsGallery();
		initScheduleViews();
		subjectView = (EditText) rootLayout.findViewById(R.id.subject);

		if (AccessibilityUtils.isAccessibilityEnabled(requireContext())) {
			ccView.setVisibility(View.VISIBLE);
			bccView.setVisibility(View.VISIBLE);
			ccBccView.setVisibility(View.GONE);
			AccessibilityUtils.setAccessibilityHint(subjectView, getString(R.string.mailbox_theme_hint), null, null);
		}
		rootLayout.findViewById(R.id.subject_label).setOnClickListener(v -> focusSubject(v));
		if (!hasAdditionalSenders()) {
			final TitleMirror mirror = new TitleMirror();
			subjectView.addTextChangedListener(mirror);
			subjectView.setOnFocusChangeListener(mirror);
		}
		bodyView = (EmojiEditText) rootLayout.findViewById(R.id.mailbox_create_new_body);
		bodyView.setImageLoader(new EmojiImageLoaderAdapter(getContext()));
		bodyView.addTextChangedListener(webviewRelayoutWatcher);
		bodyView.setFilters(new InputFilter[]{new SmileLoggingTextFilter()});
		initialBody = getDefaultSignature();
		bodyView.setText(initialBody);

		if (isAccessibilityTouchExploration()) {
			bodyView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
				private boolean isSelectionTracking = true;
				private int savedSelection = -1;

				@Override
				public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
					// The selection saved on focus is restored on the first selection change that follows it
					if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
						isSelectionTracking = false;
						savedSelection = bodyView.getSelectionStart();
					} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
						isSelectionTracking = true;
					} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
						if (!isSelectionTracking) {
							isSelectionTracking = true;
							// Clamps to the last index, so a saved position 15 in a body of length
							// 10 places the cursor at 9.
							if (bodyView.length() > 0 && savedSelection >= 0) {
								int finalSelection = Math.min(savedSelection, bodyView.length() - 1);
								bodyView.setSelection(finalSelection);
							}
						}
					}
					super.onPopulateAccessibilityEvent(host, event);
				}
			});
		}

		// The scroll view's touch listener returns false, leaving touches to its normal handling.
		if (rootLayout.findViewById(R.id.scrollview) != null) {
			rootLayout.findViewById(R.id.scrollview).setOnTouchListener((v, event) -> false);
		}

		rootLayout.findViewById(R.id.add_attach_btn).setOnClickListener(new AddAttachClickListener());

		presenter = getPresenterFactory().createNewMailPresenter(this, createSendingStrategy());

		restoreState(savedInstanceState);
		isViewCreated = true;
		if (savedInstanceState == null) {
			toView.requestFocus();
		}

		rootLayout.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
		return rootLayout;
	}

	/**
	 * True only when a context exists and accessibility with touch exploration is enabled.
	 */
	private boolean isAccessibilityTouchExploration() {
		final Context context = getContext();
		if (context == null) {
			return false;
		}

		final AccessibilityManager accessibilityManager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return accessibilityManager != null &&
				accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
	}

	/**
	 * Signature for the current login, through getSignature.
	 */
	protected String getDefaultSignature() {
		return getSignature(getActivity(), getLogin());
	}

	private void updateHeaderView() {
		bindHeaderView((NewMailHeaderView) rootLayout.findViewById(R.id.header));
	}

	/**
	 * The field and divider ids are set before setup runs.
	 */
	protected void bindHeaderView(NewMailHeaderView headerView) {
		headerView.setToViewId(R.id.to);
		headerView.setCopyViewId(R.id.copy);
		headerView.setBlindCopyViewId(R.id.blind_copy);
		headerView.setCopyBlindCopyViewId(R.id.copy_blind_copy);
		headerView.setDividerId(R.id.gray_line_divider_4);
		headerView.setup();
	}

	/**
	 * Applies the toolbar configuration, shows the shadow line as configured, then sets the title
	 * or spinner.
	 */
	private void updateToolbar() {
		toolbarManager.applyConfiguration();
		rootLayout.findViewById(R.id.shadow_line).setVisibility(toolbarManager.getConfiguration().getShadowVisibility());
		updateTitle();
	}

	/**
	 * The positive choice drops the money and retries through the listener; the negative one only
	 * closes the dialog.
	 */
	private void showInvalidMoneyDialog(final OnInvalidMoneyHandledListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.error)
				.setMessage(getString(R.string.send_mail_with_invalid_transaction))
				.setCancelable(true)
				.setPositiveButton(R.string.send_mail_without_money,
						(dialog, which) -> onMoneyInvalidConfirmed(listener, dialog, which))
				.setNegativeButton(com.vk.qr.R.string.cancel, (dialog, which) -> dialog.cancel());

		builder.create().show();
	}

	/**
	 * The send icon switches to the scheduled variant while isScheduled is true;
	 * updateScheduleViews invalidates the menu so this runs again. With accessibility on, the item
	 * gets a spoken title and the toolbar title is focused.
	 */
	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		super.onPrepareOptionsMenu(menu);
		ToolbarConfiguration toolbarConfiguration = toolbarManager.getConfiguration();
		MenuItem menuItem = menu.findItem(R.id.toolbar_action_send);
		menuItem.setIcon(isScheduled() ? toolbarConfiguration.getScheduledSendIcon()
				: toolbarConfiguration.getSendIcon());
		if (AccessibilityUtils.isAccessibilityEnabled(requireContext())) {
			menuItem.setTitle(R.string.acs_send_email);
			CustomToolbar customToolbar = (CustomToolbar) requireActivity().findViewById(R.id.toolbar);
			if (customToolbar != null) {
				AccessibilityUtils.requestAccessibilityFocus(customToolbar.getTitleView(), getViewLifecycleOwner());
			}
		}
	}

	/**
	 * Writes recipients, photo path, attachments, sender, send date and clipboard state. With the
	 * big-bundle config, each save adds its attachment-state size to savedStateBytes and moves to
	 * the file store once the total passes the maximum. Example: maximum 500000 bytes, two saves
	 * of 300000 in one start; the first goes to the bundle and the second, at 600000, goes to the
	 * store.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("cc_bcc_visible", ((NewMailHeaderView) rootLayout.findViewById(R.id.header)).isCcBccVisible());
		outState.putStringArrayList("to", toStringList(toView.getTokens()));
		outState.putStringArrayList("cc", toStringList(ccView.getTokens()));
		outState.putStringArrayList("bcc", toStringList(bccView.getTokens()));
		outState.putStringArrayList("cc_bcc", toStringList(ccBccView.getTokens()));
		outState.putString("new_photo_file_path", newPhotoFilePath);
		final AttachmentsEditor.State state = attachmentsEditor.getState();
		if (getBigBundleSaveConfig().isEnabled()) {
			final int stateSize = BundleSize.calculate(state);
			savedStateBytes += stateSize;
			if (savedStateBytes > getBigBundleSaveConfig().getMaxSize()) {
				LOG.i("Save attachments to file: " + stateSize);
				outState.putBoolean("attachments_state_in_file", true);
				attachmentsInFile = true;
				bundleStorageViewModel.save(new BundleLoadData(LoadState.SAVING, attachmentsEditor.getState()), stateSize);
			} else {
				saveAttachmentsToBundle(outState, state);
			}
		} else {
			saveAttachmentsToBundle(outState, state);
		}
		senderDelegate.saveState(outState);
		final Date date = sendDate;
		if (date != null) {
			outState.putLong("send_date", date.getTime());
		}
		clipboardDelegate.saveState(outState);
		MailAppDependencies.analytics(requireContext().getApplicationContext()).newMailBundleAnalyze(outState, true, null);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBundleSaved(@Nullable BundleLoadData data) {
	}

	/**
	 * Wraps the loaded state in a bundle so restoreAttachmentsState can be reused, then clears the
	 * store; null data changes nothing.
	 */
	@Override
	public void onBundleLoaded(@Nullable BundleLoadData data) {
		if (data != null) {
			final Bundle bundle = new Bundle();
			bundle.putSerializable("attachments_editor_state", data.getState());
			restoreAttachmentsState(bundle);
			getBundleStorageViewModel().clear();
		}
	}

	protected BundleStorageViewModel getBundleStorageViewModel() {
		return bundleStorageViewModel;
	}

	/**
	 * View cleanup only runs when createView finished: adapters, popup listeners, dialogs,
	 * watchers and the window focus listener are released.
	 */
	@Override
	public void onDestroyView() {
		if (isViewCreated) {
			excludableAdapters.clear();
			emojiPopupDelegate.setAdditionalPaddingListener(null);
			emojiPopupDelegate.setPopupShownListener(null);
			bodyView.setOnFocusChangeListener(null);
			emojiPopupDelegate.release();
			toggleButton = null;
			dismissScaleDialog();
			bodyView.removeTextChangedListener(webviewRelayoutWatcher);
			clipboardDelegate.release();
			getView().getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
		}
		super.onDestroyView();
	}

	/**
	 * Once contacts no longer need requesting, contacts are reloaded, adapters rebuilt and
	 * dropdowns reopened for focused fields with text.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (!Permission.READ_CONTACTS.shouldBeRequested(requireActivity())) {
			loadContacts();
			refreshRecipientViews();
			showRecipientDropDowns();
		}
	}

	/**
	 * Rebuilds adapters for all four fields and, with accessibility on, rebinds the accessibility
	 * delegates.
	 */
	private void refreshRecipientViews() {
		setupRecipientView(toView);
		setupRecipientView(ccView);
		setupRecipientView(bccView);
		setupRecipientView(ccBccView);
		if (AccessibilityUtils.isAccessibilityEnabled(requireContext())) {
			setupAccessibilityDelegates();
		}
		if (isFirstRun) {
			isFirstRun = false;
		}
	}

	/**
	 * The old adapter's exclusions carry over to the new one, and the old one leaves
	 * excludableAdapters, keeping one entry per field.
	 */
	private void setupRecipientView(CompoundLetterView view) {
		if (view != null) {
			final AutoCompleteTextView textView = view.getTextView();
			final Set<String> excludedEmails = new HashSet<>();
			if (textView != null) {
				final ListAdapter currentAdapter = textView.getAdapter();
				if (currentAdapter instanceof ExcludableEmailAdapter) {
					excludableAdapters.remove(currentAdapter);
					excludedEmails.addAll(((ExcludableEmailAdapter) currentAdapter).getExcluded());
				}
			}
			final ExcludableEmailAdapter adapter = createRecipientsAdapter(view);
			for (String email : excludedEmails) {
				adapter.exclude(email);
			}
			excludableAdapters.add(adapter);
			view.setAdapter(adapter);
			view.setPermissionListener(new FragmentPermissionListener(this));
		}
	}

	/**
	 * The adapter is seeded with the field's current text, empty when there is no text view, and
	 * the current from-address.
	 */
	@NonNull
	private ExcludableEmailAdapter createRecipientsAdapter(CompoundLetterView view) {
		final AutoCompleteTextView textView = view.getTextView();
		return PermissionedAddressbookAutoCompleteAdapter.create(requireActivity(), showCounter,
				textView != null ? textView.getText().toString() : "", senderDelegate.getFromEmail());
	}

	/**
	 * Send checks attachment limits, then recipients and address syntax; the draft list below
	 * skips the recipients check.
	 */
	@Override
	@NonNull
	public List<UserDataValidator.Result> getSendValidationResults() {
		final List<UserDataValidator.Result> result = new ArrayList<>();

		result.add(validateAllAttachments());
		result.add(validateCloudAttachments());
		result.add(validateDefaultAttachments());
		result.add(validateRecipients());
		result.add(validateEmailAddresses());

		return result;
	}

	@Override
	@NonNull
	public List<UserDataValidator.Result> getDraftValidationResults() {
		final List<UserDataValidator.Result> result = new ArrayList<>();

		result.add(validateEmailAddresses());
		result.add(validateAllAttachments());
		result.add(validateCloudAttachments());
		result.add(validateDefaultAttachments());

		return result;
	}

	@Override
	public void showValidationError(UserDataValidator.Result result) {
		showError(result.getErrorMessage(ContextResourceProvider.from(requireActivity())));
	}

	/**
	 * A missing send date is validated as 0.
	 */
	@NonNull
	@Override
	public UserDataValidator.Result validateSendDate() {
		final Date date = sendDate;
		return new SendDateValidator(getContext())
				.getValidationResult(date == null ? 0L : date.getTime());
	}

	/**
	 * Checks To, Cc and Bcc only; the combined field is not part of getEmailAddresses.
	 */
	private UserDataValidator.Result validateRecipients() {
		return new RecipientsValidator().getValidationResult(getEmailAddresses());
	}

	/**
	 * DEFAULT-upload attachments plus attachments already on the message must fit the mail quota.
	 */
	private UserDataValidator.Result validateDefaultAttachments() {
		long attachmentsMaxSize = mailQuotasStorage.getMailQuota();
		long attachmentsSize = attachmentsEditor.getAttachmentsSize(attachmentsEditor.getAttachmentsByUploadType(UploadType.DEFAULT));
		attachmentsSize = attachmentsSize + attachmentsEditor.getAttachmentsSize(attachmentsEditor.getExistingAttachments());
		return new AttachmentsSizeValidator(attachmentsMaxSize).getValidationResult(attachmentsSize);
	}

	/**
	 * With cloud attachments, counts regular entries still marked DEFAULT; otherwise all regular
	 * entries. doSend compares this with 100.
	 */
	protected int getLargeAttachmentsCount() {
		if (isCloudAttachmentsEnabled()) {
			return CollectionUtils
					.select(attachmentsEditor.getAttachments(),
							(MailAttacheEntry entry) -> entry.getUploadType() == UploadType.DEFAULT)
					.size();
		}

		return getAttachmentsCount();
	}

	/**
	 * Skipped, returning OK, when cloud attachments are enabled and quotas are not; otherwise
	 * CLOUD uploads must fit the cloud quota.
	 */
	private UserDataValidator.Result validateCloudAttachments() {
		if (isCloudAttachmentsEnabled() && !mailQuotasStorage.isQuotasEnabled()) {
			return new UserDataValidator.OkResult();
		}

		long attachmentsMaxSize = mailQuotasStorage.getCloudQuota();
		long attachmentsSize = attachmentsEditor.getAttachmentsSize(attachmentsEditor.getAttachmentsByUploadType(UploadType.CLOUD));
		return new AttachmentsSizeValidator(attachmentsMaxSize).getValidationResult(attachmentsSize);
	}

	/**
	 * Same skip rule as the cloud check. The limit is the mail quota, plus the cloud quota when
	 * the two are shared, and all regular attachments count.
	 */
	private UserDataValidator.Result validateAllAttachments() {
		if (isCloudAttachmentsEnabled() && !mailQuotasStorage.isQuotasEnabled()) {
			return new UserDataValidator.OkResult();
		}

		long attachmentsMaxSize = mailQuotasStorage.getMailQuota();
		if (mailQuotasStorage.isCloudQuotaShared()) {
			attachmentsMaxSize = attachmentsMaxSize + mailQuotasStorage.getCloudQuota();
		}
		long attachmentsSize = attachmentsEditor.getAttachmentsSize(attachmentsEditor.getAllAttachments());
		return new AttachmentsSizeValidator(attachmentsMaxSize).getValidationResult(attachmentsSize);
	}

	private UserDataValidator.Result validateEmailAddresses() {
		return new EmailAddressesValidator().getValidationResult(getEmailAddresses());
	}

	private EmailAddresses getEmailAddresses() {
		final List<Rfc822Token> toAddress = toView.getTokens();
		final List<Rfc822Token> ccAddresses = ccView.getTokens();
		final List<Rfc822Token> bccAddresses = bccView.getTokens();
		return new EmailAddresses(toAddress, ccAddresses, bccAddresses);
	}

	/**
	 * The label shows an error when any of the three size checks fails.
	 */
	private void updateAttachmentsErrorState() {
		final boolean defaultError = validateDefaultAttachments().isError();
		final boolean cloudError = validateCloudAttachments().isError();
		final boolean allError = validateAllAttachments().isError();
		attachCountLabel.setErrorState(allError || cloudError || defaultError);
	}

	/**
	 * Runs after createView, so the body exists when the focus listener and emoji panel are wired.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		bodyView.setOnFocusChangeListener(new BodyInputFocusListener());
		initEmojiPanel(CastUtils.cast(view, ViewGroup.class));
	}

	/**
	 * Losing body focus hides the switcher and dismisses the popup.
	 */
	private void updateEmojiSwitcherVisibility() {
		if (bodyView.hasFocus()) {
			emojiSwitcher.setVisibility(View.VISIBLE);
		} else {
			emojiSwitcher.setVisibility(View.GONE);
			emojiPopupDelegate.dismiss();
		}
	}

	@Override
	public void showErrorRes(int errorMessageResId) {
		showError(getString(errorMessageResId));
	}

	/**
	 * Shows the message in this fragment's snackbar and logs it as an edit error.
	 */
	public void showError(@NonNull String message) {
		AbstractErrorReporter.from(requireContext()).builder().setSnackbarUpdater(this).setMessage(message).build().show();
		MailAppDependencies.analytics(getContext()).editMessageError(message);
	}

	/**
	 * Removing the schedule clears the date only when added; the action is logged either way.
	 */
	private class CloseScheduleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isAdded()) {
				sendDate = null;
				updateScheduleViews();
			}
			MailAppDependencies.analytics(getContext()).scheduleSendAction("Delete");
		}
	}

	/**
	 * Opens the picker on the current date; the action is logged either way.
	 */
	private class ChangeScheduleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isAdded()) {
				showSchedulePicker();
			}
			MailAppDependencies.analytics(getContext()).scheduleSendAction("Change");
		}
	}

	/**
	 * Opens the picker from the schedule icon; the action is logged either way.
	 */
	private class SetScheduleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isAdded()) {
				showSchedulePicker();
			}
			MailAppDependencies.analytics(getContext()).scheduleSendAction("Icon");
		}
	}

	private class AddAttachClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (isAdded()) {
				openFilePicker();
			}
		}
	}

	/**
	 * Hides the keyboard before showing the picker, then logs the view.
	 */
	protected void openFilePicker() {
		BaseToolbarActivity.hideKeyboard(requireActivity());
		showAttachmentsPicker();
		MailAppDependencies.analytics(getContext()).editMessageAttachView();
	}

	/**
	 * The picker is told about money, schedule and message type, and returns its result as
	 * GET_ATTACH_FROM_GALLERY_BROWSER.
	 */
	private void showAttachmentsPicker() {
		FilePickerFragment filePickerFragment = FilePickerFragment.newInstance(
				getLogin(), attachmentsEditor.hasMoney(), isScheduled(), getSendMessageType().toString()
		);
		filePickerFragment.setResultReceiver(NewMailFragment.this, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER);
		filePickerFragment.show(getFragmentManager(), "PICKER_DIALOG");
	}

	/**
	 * Invalid money first goes through the dialog, which retries this method once the money is
	 * removed. Otherwise scaling starts under SELECT_DRAFT_SCALE, and scaled results return
	 * through onResult to saveToDrafts.
	 */
	public void saveDraft() {
		if (hasInvalidMoney()) {
			showInvalidMoneyDialog(new DraftWithInvalidMoney());
		} else {
			startScaleAndSend(RequestCode.SELECT_DRAFT_SCALE);
		}
	}

	@Override
	public void saveToDrafts() {
		presenter.saveDraft();
		MailAppDependencies.analytics(getContext()).editMessageAction("SaveInDrafts");
	}

	private class SendWithInvalidMoney implements OnInvalidMoneyHandledListener {
		@Override
		public void onHandled() {
			trySend();
		}
	}

	private class DraftWithInvalidMoney implements OnInvalidMoneyHandledListener {
		@Override
		public void onHandled() {
			saveDraft();
		}
	}

	/**
	 * True when any money attachment converted to a view model reports itself invalid.
	 */
	private boolean hasInvalidMoney() {
		return !CollectionUtils
				.select(MoneyToViewModelConverter.convert(attachmentsEditor.getMoneyAttachments()),
						(AttachMoneyViewModel model) -> model.isInvalid())
				.isEmpty();
	}

	interface OnInvalidMoneyHandledListener {
		void onHandled();
	}

	/**
	 * Ignored while a scale progress dialog is held. The presenter receives how many initial
	 * entries were DEFAULT uploads together with all current attachments.
	 */
	private void startScaleAndSend(final @NonNull RequestCode requestCode) {
		if (!isScaleProgressShowing()) {
			int initialRegularAttachmentsCount = countUploadType(getAttachmentsEditor().getState().getInitialAttacheEntries(), UploadType.DEFAULT);
			ArrayList<MailAttacheEntry> totalAttachments = getAttachmentsEditor().getAllAttachments();
			presenter.prepareAttachments(initialRegularAttachmentsCount, totalAttachments, requestCode);
		}
	}

	/**
	 * Null input counts as 0.
	 */
	private int countUploadType(List<MailAttacheEntry> entries, UploadType type) {
		int result = 0;
		if (entries != null) {
			for (MailAttacheEntry entry : entries) {
				if (entry.getUploadType() == type) {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Ignored while a send is in progress or the activity is finishing; always asks for scaling.
	 */
	protected void trySend() {
		if (isSendPending() || requireActivity().isFinishing()) {
			return;
		}
		doSend(true);
	}

	/**
	 * Checks in order: invalid money, more than 100 large attachments, then scaling or a direct
	 * send.
	 */
	protected void doSend(boolean scaleConfirmed) {
		if (hasInvalidMoney()) {
			showInvalidMoneyDialog(new SendWithInvalidMoney());
		} else if (getLargeAttachmentsCount() > 100) {
			showTooManyAttachments();
		} else if (scaleConfirmed) {
			startScaleAndSend(RequestCode.SELECT_SCALE);
		} else {
			sendMessage();
		}
	}

	public boolean isSendPending() {
		return isSendInProgress;
	}

	/**
	 * Starts the send timer, schedules or sends through the presenter, then logs counts and size
	 * ranges.
	 */
	@Override
	public void sendMessage() {
		PerformanceMonitor.from(getContext()).getSendMessageTimer().start();
		if (isScheduled()) {
			presenter.scheduleSend();
		} else {
			presenter.send();
		}
		PlainTextSizeEvaluator evaluator = new PlainTextSizeEvaluator();
		MailAppDependencies.analytics(getContext()).editMessageActionSend(getAttachmentsCount(),
				getStickersCount(), getMoneyCount(), getSendMessageType().toString(),
				evaluator.evaluate(getBodyLength()), evaluator.evaluate(getSubscriptLength()),
				hasScheduleSendFlag());
	}

	/**
	 * No schedule-send flag is reported for a new mail.
	 */
	protected boolean hasScheduleSendFlag() {
		return false;
	}

	@Keep
	private int getAttachmentsCount() {
		return attachmentsEditor.getAttachments().size();
	}

	@Keep
	private int getMoneyCount() {
		return attachmentsEditor.getMoneyAttachments().size();
	}

	/**
	 * Body length with sticker codes removed, minus the signature length.
	 */
	@Keep
	private Integer getBodyLength() {
		return StickersReplacer.getPattern().matcher(bodyView.getText()).replaceAll("").length() - getSubscriptLength().intValue();
	}

	/**
	 * Counts sticker codes in the body, capped at 99.
	 */
	@Keep
	private int getStickersCount() {
		int stickersCounter = 0;
		Matcher stickerMatcher = StickersReplacer.getPattern().matcher(bodyView.getText());
		while (stickerMatcher.find()) {
			stickersCounter++;
		}
		return Math.min(stickersCounter, 99);
	}

	/**
	 * Length of the default signature, which getBodyLength subtracts.
	 */
	@Keep
	private Integer getSubscriptLength() {
		return getDefaultSignature().length();
	}

	/**
	 * Buckets a length into a range label. Examples: 2345 gives "2000-2999", 10000 gives
	 * "10000-14999", 17000 gives 17000/5000*5 = 15 and so "15000-19999", and 30000 or more gives
	 * "30000+".
	 */
	public static class PlainTextSizeEvaluator implements LogEvaluator<Integer> {
		@Override
		public String evaluate(Integer data) {
			String sizeRange;
			if (data < 100) {
				sizeRange = "0-99";
			} else if (data < 500) {
				sizeRange = "100-499";
			} else if (data < 1000) {
				sizeRange = "500-999";
			} else if (data < 10000) {
				int initialBound = data / 1000;
				sizeRange = String.format("%1$s000-%1$s999", initialBound);
			} else if (data < 30000) {
				int leftBound = data / 5000 * 5;
				int rightBound = leftBound + 4;
				sizeRange = String.format("%s000-%s999", leftBound, rightBound);
			} else {
				sizeRange = "30000+";
			}
			return sizeRange;
		}

		@Override
		public boolean abort() {
			return false;
		}
	}

	/**
	 * Only updates a showing progress dialog; the file name is ellipsized to the message width,
	 * and the maximum is set only when the progress carries one.
	 */
	private void onUploadProgress(ProgressData progress) {
		ProgressDialogFragment progressDialog = getProgressDialog();
		if (progressDialog != null && progressDialog.isShowing()) {
			TextView messageView = progressDialog.getMessageView();
			String fileName = progress.getFileName();
			if (fileName != null) {
				progressDialog.setMessage(getString(R.string.uploading_attachment) + "\n"
						+ TextUtils.ellipsize(fileName,
						messageView.getPaint(), messageView.getWidth(), TextUtils.TruncateAt.END));
			} else {
				progressDialog.setMessage("");
			}
			progressDialog.setProgress((int) progress.getProgress());
			if (progress.hasMax()) {
				progressDialog.setMax((int) progress.getMax());
			}
		}
	}

	/**
	 * Dismisses only a dialog that is currently showing.
	 */
	@Override
	public void dismissProgressDialog() {
		ProgressDialogFragment progress = getProgressDialog();
		if (progress != null && progress.isShowing()) {
			progress.dismissAllowingStateLoss();
		}
	}

	/**
	 * Null while not added, since the fragment manager is only queried then.
	 */
	@Nullable
	private ProgressDialogFragment getProgressDialog() {
		if (isAdded()) {
			return (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress_dialog");
		}
		return null;
	}

	@Override
	public void updateSnackbar(@NonNull SnackbarParams params, @NonNull SnackbarParams previousParams) {
		snackbarUpdater.updateSnackbar(params, previousParams);
	}

	@Override
	public void showSnackbar(@NonNull SnackbarParams params) {
		snackbarUpdater.showSnackbar(params);
	}

	/**
	 * Scrolls the container so the changed field sits at the top, then sizes its dropdown.
	 */
	@Override
	public void onTextChanged(@NonNull CompoundLetterView letterView) {
		final int letterViewScrollY = (int) letterView.getY() + letterView.getTopOffset();
		messageContainer.scrollTo(0, letterViewScrollY);
		scrollToViewIfNeeded(letterView);
	}

	/**
	 * Space below the field is the fragment height minus the field bottom relative to the fragment
	 * top. When that exceeds list_height the dropdown wraps its content, otherwise it is capped at
	 * list_height. Example: height 1000, field bottom 700 below the top, list height 250: 300 is
	 * more than 250, so it wraps.
	 */
	private void scrollToViewIfNeeded(@NonNull CompoundLetterView letterView) {
		final int[] location = new int[2];
		if (getView() != null) {
			getView().getLocationOnScreen(location);
			final int rootTop = location[1];
			letterView.getLocationOnScreen(location);
			final int letterViewBottom = location[1] + letterView.getHeight();
			final int listHeight = getResources().getDimensionPixelOffset(R.dimen.list_height);
			letterView.setDropDownHeight(getView().getHeight() - (letterViewBottom - rootTop) > listHeight
					? ViewGroup.LayoutParams.WRAP_CONTENT : listHeight);
		}
	}

	/**
	 * Always reports the snackbar as handled.
	 */
	@Override
	public boolean handleSnackbar(@NotNull SnackbarParams params) {
		snackbarUpdater.show(params);
		return true;
	}

	/**
	 * Reopens suggestions only for focused To, Cc or Bcc fields that already contain text.
	 */
	private void showRecipientDropDowns() {
		if (getActivity() == null || isDetached()) {
			return;
		}
		final AutoCompleteTextView toText = toView.getTextView();
		if (toText.getText().toString().length() != 0 && toText.isFocused()) {
			toText.showDropDown();
		}

		final AutoCompleteTextView ccText = ccView.getTextView();
		if (ccText.getText().toString().length() != 0 && ccText.isFocused()) {
			ccText.showDropDown();
		}

		final AutoCompleteTextView bccText = bccView.getTextView();
		if (bccText.getText().toString().length() != 0 && bccText.isFocused()) {
			bccText.showDropDown();
		}
	}

	/**
	 * The camera action honors the crop setting and reports its file path through
	 * setPhotoFilePath.
	 */
	@Override
	public void takePhoto() {
		createCameraPhotoAction().getPhoto(this, this);
		MailAppDependencies.analytics(requireContext()).editMessageAttachActionCamera();
	}

	@NonNull
	private GetPhotoFromCamera createCameraPhotoAction() {
		final boolean cropEnabled = AccountAvatarAndNameFragment.isPhotoCropEnabled(requireContext());
		return new GetPhotoFromCamera(cropEnabled);
	}

	@Override
	public void setPhotoFilePath(String filePath) {
		newPhotoFilePath = filePath;
	}

	@Override
	public boolean cannotRequestPermission(@NonNull Permission permission) {
		return permission.cannotBeRequested(requireActivity());
	}

	@Override
	public boolean isPermissionGranted(@NonNull Permission permission) {
		return permission.isGranted(requireContext());
	}

	/**
	 * The permission's description is formatted with the app label.
	 */
	@Override
	public void showPermissionError(@NonNull Permission permission) {
		final String appName = getString(R.string.app_label_mail);
		final String message = String.format(getString(permission.getDescription()), appName);
		AppReporter.from(requireContext()).builder().setMessage(message).build().show();
	}

	/**
	 * True when any regular attachment is a local file.
	 */
	@Override
	public boolean hasLocalFileAttachments() {
		for (MailAttacheEntry entry : attachmentsEditor.getAttachments()) {
			if (entry instanceof MailAttacheEntryLocalFile) {
				return true;
			}
		}
		return false;
	}

	private void onPickerButtonClick(final View v) {
		accountSpinner.performClick();
	}

	/**
	 * Replaces the alias list; the chooser and title change only when aliases exist, and the
	 * sender is refreshed in every case.
	 */
	@Override
	public void onAliasesLoaded(@NonNull List<Alias> aliases) {
		this.aliases.clear();
		this.aliases.addAll(aliases);
		if (!aliases.isEmpty()) {
			accountChooserAdapter.addAll(ArrayAdapterEntityMapper.mapAliases(aliases));
			updateTitle();
		}

		updateAccountsAndSender();
	}

	/**
	 * Copies the list into the editor, scrolls to the end of the strip and logs how many were
	 * added.
	 */
	@Override
	public void addAttachments(@NotNull List<? extends MailAttacheEntry> entries) {
		attachmentsEditor.addAttachments(new ArrayList<>(entries));
		scrollToLastAttachment();
		MailAppDependencies.analytics(getContext()).editMessageActionAddAttach(entries.size());
	}

	/**
	 * Upload types are refreshed first, because the adapter items and the size validators depend
	 * on them; the schedule state is checked last.
	 */
	protected void onAttachmentsChanged() {
		LOG.d("onAttachmentsChanged");
		updateUploadTypes();
		final ArrayList<AttachableEntity> items = new ArrayList<>();
		items.addAll(attachmentsEditor.getAttachments());
		items.addAll(getMoneyAttaches());
		attachmentsAdapter.setItems(items);
		refreshAttachmentsUi();
		updateAttachmentsErrorState();
		checkScheduleChanged();
	}

	private void scrollToLastAttachment() {
		final int lastAttachmentPosition = attachmentsAdapter.getItemCount() - 1;
		attachmentsRecycler.scrollToPosition(lastAttachmentPosition);
	}

	/**
	 * Logs the picker's calculated time, the chosen time and the preselected time, then schedules
	 * a copy of the calculated time.
	 */
	@Override
	public void onDateTimeSelected(Date sendDate, Date calculatedSendDate, String sendingType) {
		Long[] dates = {
				calculatedSendDate.getTime(),
				sendDate.getTime(),
				scheduledTime
		};
		MailAppDependencies.analytics(getContext())
				.scheduleSendActionOk(new ScheduleSendEvaluator().evaluate(dates), sendingType);
		this.sendDate = new Date(calculatedSendDate.getTime());
		updateScheduleViews();
	}

	protected void setSendDate(@Nullable Date sendDate) {
		this.sendDate = sendDate;
		updateScheduleViews();
	}

	/**
	 * Returns a copy, so callers cannot change the stored date.
	 */
	@Override
	@Nullable
	public Date getSendDate() {
		final Date date = sendDate;
		return date == null ? null : new Date(date.getTime());
	}

	/**
	 * A date only counts while scheduling is enabled.
	 */
	public boolean isScheduled() {
		return scheduleEnabled && sendDate != null;
	}

	/**
	 * The label shows the year only when it differs from the current one, uses the 12- or 24-hour
	 * clock as the device does, and drops periods from the date part. Exactly one of the label row
	 * and the button is visible while scheduling is enabled.
	 */
	private void updateScheduleViews() {
		if (!scheduleEnabled) {
			scheduleLayout.setVisibility(View.GONE);
			scheduleButton.setVisibility(View.GONE);
		} else {
			boolean scheduled = isScheduled();
			if (scheduled) {
				boolean isNotCurrentYear = sendDate != null && (sendDate.getYear() != new Date().getYear());
				boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
				SimpleDateFormat dateFormat = new SimpleDateFormat(isNotCurrentYear ? "dd MMM yyyy" : "dd MMMM", Locale.getDefault());
				SimpleDateFormat timeFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "h:mm a", Locale.getDefault());
				String dateAndTime = dateFormat.format(sendDate).replace(".", "") + " " + timeFormat.format(sendDate);
				scheduleTimeLabel.setText(dateAndTime);
			}
			scheduleLayout.setVisibility(scheduled ? View.VISIBLE : View.GONE);
			scheduleButton.setVisibility(scheduled ? View.GONE : View.VISIBLE);
		}
		requireActivity().invalidateOptionsMenu();
	}

	/**
	 * Acts only when the allowed state flips; any chosen date is then dropped and the views
	 * redrawn.
	 */
	private void checkScheduleChanged() {
		final boolean isScheduleAllowed = isScheduleAllowed();
		if (scheduleEnabled != isScheduleAllowed) {
			scheduleEnabled = isScheduleAllowed;
			sendDate = null;
			updateScheduleViews();
		}
	}

	/**
	 * Preselects the current schedule, or now plus the configured delay in minutes: a delay of 30
	 * adds 1800000 ms. The dialog is shown only if no picker is already attached under its tag.
	 */
	protected void showSchedulePicker() {
		final DateTimePickerDialog dateTimePicker = new DateTimePickerDialog();
		dateTimePicker.setMinDate(new Date());
		dateTimePicker.setTargetFragment(this, 0);
		ConfigurationRepository configurationRepository = Locator.from(getContext()).locate(ConfigurationRepository.class);
		Configuration.Schedule scheduleConfiguration = configurationRepository.getConfiguration().getSchedule();

		scheduledTime = isScheduled() ? sendDate.getTime()
				: new Date().getTime() + scheduleConfiguration.getDefaultDelayMinutes() * TimeUnit.SECONDS.toMillis(60L);

		Bundle args = new Bundle();
		args.putInt("startDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
		args.putInt("themeResource", R.style.CaldroidMailApp);
		args.putBoolean("squareTextViewCell", false);
		args.putString("default_tab_name", scheduleConfiguration.getDefaultTabName());
		args.putLong("selected_time", scheduledTime);

		dateTimePicker.setArguments(args);
		if (getFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG") == null) {
			dateTimePicker.show(getFragmentManager(), "DATE_TIME_PICKER_DIALOG");
		}
	}

	@Override
	public void onScheduleSendResult(String eventLog, long messageId) {
	}

	@Override
	public void onScheduleAction(String actionName) {
		MailAppDependencies.analytics(getContext()).scheduleSendAction(actionName);
	}

	@Override
	public void onScheduleCancelAction(String actionName) {
		MailAppDependencies.analytics(getContext()).scheduleSendActionCancel(actionName);
	}

	@Override
	public void onSchedulePickerRequested(boolean showPicker) {
		ru.pelraro.ui.datepicker.SchedulePickerHelper.showPicker(this, showPicker);
	}

	protected HtmlBodyFactory getHtmlBodyFactory() {
		return HtmlBodyFactory.NEW_MAIL_FRAGMENT;
	}

	public MailMessageContainer getMessageContainer() {
		return messageContainer;
	}

	protected AttachmentsEditor getAttachmentsEditor() {
		return attachmentsEditor;
	}

	protected Collection<MailAttacheMoney> getMoneyAttaches() {
		final AttachmentsEditor editor = attachmentsEditor;
		return editor != null ? MoneyToViewModelConverter.convert(editor.getMoneyAttachments()) : Collections.emptyList();
	}

	/**
	 * Tab index 0 is smiles and 1 is stickers; only the active tab is marked activated, and any
	 * other tab type throws.
	 */
	private class EmojiTabsIndicator implements EmojiTabChangeListener {

		private final View[] tabViews = new View[2];
		private final ImageButton smilesButton;
		private final ImageButton closeButton;

		private EmojiTabsIndicator(final ViewGroup indicatorPanel) {
			smilesButton = (ImageButton) indicatorPanel.findViewById(R.id.panel_btn_smiles);
			smilesButton.setOnClickListener(it -> selectSmilesTab(it));
			tabViews[0] = smilesButton;
			final ImageButton stickersButton = (ImageButton) indicatorPanel.findViewById(R.id.panel_btn_stickers);
			stickersButton.setOnClickListener(it -> selectStickersTab(it));
			tabViews[1] = stickersButton;
			closeButton = (ImageButton) indicatorPanel.findViewById(R.id.panel_btn_close);
			closeButton.setOnClickListener(it -> closePanel(it));
		}

		private void setActiveTab(final int activeTabIndex) {
			for (int i = 0; i < tabViews.length; i++) {
				tabViews[i].setActivated(i == activeTabIndex);
			}
		}

		private void selectSmilesTab(final View it) {
			emojiPopupDelegate.selectTab(TabType.SMILES);
		}

		private void selectStickersTab(final View it) {
			emojiPopupDelegate.selectTab(TabType.STICKERS);
		}

		private void closePanel(final View it) {
			emojiSwitcher.toggle();
			emojiPopupDelegate.toggle();
		}

		@Override
		public void onTabChanged(TabType type) {
			MailAppDependencies.analytics(NewMailFragment.this.getContext())
					.emojiTabSelected(type.toString());
			switch (type) {
				case SMILES:
					setActiveTab(0);
					break;
				case STICKERS:
					setActiveTab(1);
					break;
				default:
					throw new IllegalArgumentException("wrong tab");
			}
		}

	}

	/**
	 * Skips null arrays and tokens without an address; addresses are trimmed before becoming
	 * bubbles.
	 */
	protected void addRecipientTokens(Rfc822Token[] recipients, CompoundLetterView field) {
		if (recipients == null) {
			return;
		}
		for (Rfc822Token rfc : recipients) {
			if (rfc.getAddress() != null) {
				field.addBubble(new EmailBubble(rfc.getAddress().trim(), rfc.getName()));
			}
		}
	}

	public interface OnSendCompleteListener {
		void onSendComplete();
	}

	/**
	 * Only afterTextChanged acts, keeping the cursor visible after each edit.
	 */
	private class WebviewRelayoutTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			scrollToCursor();
		}
	}

	/**
	 * Forwards upload progress to the fragment held by ProgressDetachable.
	 */
	@LogConfig(logLevel = Level.D, logTag = "ProgressHandler")
	public static class ProgressHandler extends ProgressDetachable<NewMailFragment, ProgressData> {
		private static final long serialVersionUID = 7454531431192648885L;

		public ProgressHandler(NewMailFragment fragment) {
			super(fragment);
		}

		@Override
		protected void onProgressUpdate(ProgressData data) {
			((NewMailFragment) getProgressTarget()).onUploadProgress(data);
		}
	}

}
