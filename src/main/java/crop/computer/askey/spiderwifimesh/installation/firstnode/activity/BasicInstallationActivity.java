/*
 * Base activity shared by the installation screens. It inflates a default layout and tracks
 * whether it sits between onResume and onPause. It lazily builds two confirm dialogs, which
 * onDestroy dismisses. Subclasses change pages with goToPage, which replaces the fragment in a
 * container using an animation chosen by PageSwitchAnimation. The found node MAC strings are kept
 * in UserPreference as one string, which addToMacSet reads and rewrites whole. Null-tolerant
 * helpers stop timers and worker threads.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BasicInstallationActivity extends AppCompatActivity {
	private static final String TAG = BasicInstallationActivity.class.getSimpleName();
	/**
	 * Intent extra key; PrepareFirstNodeActivity sets it to true when it starts
	 * MeshNodeScanActivity from its last page.
	 */
	public static final String IS_FIRST_NODE = "crop.computer.askey.spiderwifimesh.installation.firstnode.activity.BasicInstallationActivity.IS_FIRST_NODE";

	/**
	 * True only between onResume and onPause, and read through isForegroundRunning().
	 */
	private boolean isForegroundRunning = false;

	/**
	 * Each dialog is built on its first show and kept until onDestroy; null means it has not been
	 * built yet or was already dismissed.
	 */
	protected AlertDialog exitInstallationDialog;
	protected AlertDialog ignoreInstallationDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_installation);
	}

	@Override
	protected void onDestroy()	{
		super.onDestroy();
		// Dismissing here means no dialog window outlives the activity. Nulling the fields makes
		// any later show build a fresh dialog.
		hideExitSetupDialog();
		hideIgnoreInstallationDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForegroundRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForegroundRunning = false;
	}

	protected boolean isForegroundRunning() {
		return isForegroundRunning;
	}

	/**
	 * Reuses the cached dialog, so the context is used only on the first call; later calls re-show
	 * the same instance.
	 */
	protected void showExitSetupDialog(Context context) {
		if (exitInstallationDialog == null)	{
			exitInstallationDialog = getExitSetupDialog(context);
		}
		exitInstallationDialog.show();
	}

	private void hideExitSetupDialog() {
		if (exitInstallationDialog != null) {
			exitInstallationDialog.dismiss();
			exitInstallationDialog = null;
		}
	}

	protected void showIgnoreInstallationDialog(Context context) {
		if (ignoreInstallationDialog == null) {
			ignoreInstallationDialog = getIgnoreInstallationDialog(context);
		}
		ignoreInstallationDialog.show();
	}

	private void hideIgnoreInstallationDialog() {
		if (ignoreInstallationDialog != null) {
			ignoreInstallationDialog.dismiss();
			ignoreInstallationDialog = null;
		}
	}

	/**
	 * Not cancelable, so only the buttons close it. The positive button finishes this activity and
	 * starts a new PrepareFirstNodeActivity, which restarts setup at its first page; the negative
	 * button only dismisses.
	 */
	protected AlertDialog getExitSetupDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_exit_setup_title).setMessage(R.string.dialog_exit_setup_message)
				.setCancelable(false).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						startActivity(new Intent(context, PrepareFirstNodeActivity.class));
					}
				}).setNegativeButton(R.string.dialog_btn_on, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Same title and message as the exit dialog, but the positive button only finishes this
	 * activity and starts nothing else.
	 */
	protected AlertDialog getIgnoreInstallationDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_exit_setup_title).setMessage(R.string.dialog_exit_setup_message)
				.setCancelable(false).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.dialog_btn_on, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	public enum PageSwitchAnimation {
		FORWARD,
		BACKWARD,
		CROSSFADING,
		NO_ANIMATION,
	}

	/**
	 * Animations are set before replace so they apply to it. FORWARD, BACKWARD and CROSSFADING
	 * each pick an enter/exit pair, while NO_ANIMATION or a null type sets none. The transaction
	 * is never added to the back stack, so the system back key does not undo it.
	 */
	public void goToPage(AppCompatActivity activity, @IdRes int containerViewId, Fragment fragment, PageSwitchAnimation type) {
		LOG.d("GO_TO_PAGE", "goToPage : " + fragment);
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		if (type == PageSwitchAnimation.FORWARD) {
			transaction.setCustomAnimations(R.anim.in_anim,R.anim.out_anim);
		}
		else if (type == PageSwitchAnimation.BACKWARD) {
			transaction.setCustomAnimations(R.anim.fin_anim,R.anim.fout_anim);
		}
		else if (type == PageSwitchAnimation.CROSSFADING) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		}
		else if (type == PageSwitchAnimation.NO_ANIMATION) {

		}
		transaction.replace(containerViewId, fragment);
		transaction.commit();
	}

	protected void storeInstallationState(String status) {
		UserPreference.setInstallationStatus(this, status);
	}

	/**
	 * This is a read-modify-write of the whole stored set. A MAC that is already present leaves
	 * the set unchanged, but the set is still written back.
	 */
	protected void addToMacSet(String bleDeviceMacAddressString) {
		LOG.d(TAG, "addToMacSet()");
		Set<String> macSet = restoreFoundNodeMacSet();
		macSet.add(bleDeviceMacAddressString);
		storeFoundNodeMacSet(macSet);
		LOG.d(TAG, "current Mac set: " + macSet.toString());
	}

	/**
	 * Expects the bracketed, comma-space form: for example "[AA, BB]" loses its brackets and
	 * splits into {"AA", "BB"}. A zero-length stored string gives an empty set.
	 */
	protected HashSet<String> restoreFoundNodeMacSet() {
		String macSet = UserPreference.getInstalledDeviceMacSet(this);
		LOG.i(TAG, "restore found node mac set: " + macSet);
		HashSet<String> set = new HashSet<>();
		if (macSet.length() > 0) {
			String[] devices = macSet.replace("[","").replace("]","").split(", ");
			Collections.addAll(set, devices);
		}
		return set;
	}

	protected void storeFoundNodeMacSet(Set<String> set) {
		LOG.i(TAG, "store found node mac set: " + set.toString());
		UserPreference.setInstalledDeviceMacSet(this, set);
	}

	/**
	 * Returns true for any non-null timer, even one that had already finished; null gives false
	 * and does nothing.
	 */
	protected boolean cancelTimer(CountDownTimer timer) {
		boolean isTimerCanceled = false;
		if (timer != null)	{
			timer.cancel();
			isTimerCanceled = true;
		}
		return isTimerCanceled;
	}

	/**
	 * Only a live thread is interrupted. Interrupt just sets the thread's flag, so the worker must
	 * check it to stop. A null or finished thread returns false.
	 */
	protected boolean closeWorker(Thread worker) {
		boolean isWorkerClosed = false;
		if (worker != null && worker.isAlive())	{
			worker.interrupt();
			isWorkerClosed = true;
		}
		return isWorkerClosed;
	}

}
