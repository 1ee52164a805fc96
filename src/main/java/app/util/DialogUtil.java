/*
 * Builds the app's modal dialogs and toasts: confirm and alert boxes, a text-input box, single-,
 * multi- and minimum-count choice lists, date and date-range pickers, and a batch-entry form for a
 * goods record. Apart from the toast methods, each show method builds a new AlertDialog or
 * DatePickerDialog from the given context. It reports the user's answer through one of the nested
 * callback interfaces or a platform click listener. A button click closes an AlertDialog, so
 * methods that must reject an answer show a fresh copy of the dialog rather than keeping the old
 * one open. Toasts share one static Toast, so consecutive messages replace each other's text.
 */
package app.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DialogUtil {
	/**
	 * Created on the first toast from the application context and reused afterwards, so a new
	 * message overwrites the text of the shared toast instead of creating another one.
	 */
	private static Toast toast;


	/**
	 * Receives the chosen item and its index; showSingleChoiceDialog passes -1 as the index when
	 * the user presses cancel.
	 */
	public interface IndexCallback {
		void onItemChosen(String value, int index);
	}

	/**
	 * Receives the typed text; cancelled is true only for the negative button, and the text is
	 * still passed in that case.
	 */
	public interface InputCallback {
		void onInput(String value, boolean cancelled);
	}

	/**
	 * Receives the completed field map from showBatchDialog, or null when its cancel button is
	 * pressed.
	 */
	public interface MapCallback {
		void onResult(Map<String, String> value);
	}

	/**
	 * Receives the checkbox array; on cancel every entry has already been reset to false and
	 * cancelled is true.
	 */
	public interface MultiChoiceCallback {
		void onChoicesMade(boolean[] values, boolean cancelled);
	}

	/**
	 * Receives a calendar holding the picked year, month and day, with the current time of day.
	 */
	public interface DateCallback {
		void onDatePicked(Calendar day);
	}

	/**
	 * Cancellable two-button confirm whose cancel button only closes the dialog.
	 */
	public static void showConfirm(Context context, String text, DialogInterface.OnClickListener onClickListener) {
		showConfirmDialog(context, text, onClickListener, null);
	}

	/**
	 * Opens at today's date and writes the pick into view, clamped against the opposite end of the
	 * range held in textView.
	 */
	private static void showDatePicker(View view, final TextView textView) {

		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog dialog = new DatePickerDialog(textView.getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				Date days = calendar.getTime();
				try {
					Date dateAgainst = BillUtils.dateFormat.parse(textView.getText().toString());
					// A start pick later than the end date, or an end pick earlier than the start
					// date, is replaced by the other date, so the range never inverts; picking a
					// start three days after the shown end date writes the end date into the start
					// field.
					if (view.getId() == R.id.starttime && days.after(dateAgainst) || view.getId() != R.id.starttime && days.before(dateAgainst))
						days = dateAgainst;
				} catch (ParseException dateException) {
					// If the opposite field is empty or unparsable, the picked date is written
					// unchanged.
					dateException.printStackTrace();
				}
				((TextView) view).setText(BillUtils.dateFormat.format(days));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		dialog.show();
	}

	/**
	 * Resolves the string resource and delegates; a null context shows nothing.
	 */
	public static void showToast(final Context context, final int message) {
		if (context != null) {
			showToast(context, context.getResources().getString(message));
		}
	}

	public static void showToast(final Context context, final String message) {
		if(context == null)
			return;
		// Only the first call inflates the custom layout; the application context keeps the shared
		// toast from holding an activity.
		if (toast == null) {
            View view = View.inflate(context.getApplicationContext(),R.layout.toastinfo, null);
            TextView text = (TextView) view.findViewById(R.id.textView);
            text.setText(message);

            toast = new Toast(context.getApplicationContext());
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 10, 10);

		} else
            ((TextView) toast.getView()).setText(message);
		toast.show();
	}

	/**
	 * Input dialog titled with the hint and starting with an empty field.
	 */
	public static void showInputDialog(Context context,
									   String hint, int inputType, boolean autoHideInput, InputCallback inputCallback) {
		if (context != null) {
			showEditDialog(context, hint, "", inputType, autoHideInput, inputCallback);
		}
	}

	/** An alert whose 确定 button only closes it. */
	public static void showAlert(Context context, String msg) {
		showAlert(context, msg, null);
	}

	public static void showAlert(Context context,
								 String msg, DialogInterface.OnClickListener listener) {
		// A null listener makes the button only dismiss the dialog.
		if (context != null) {
			new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).
					setPositiveButton("确定", listener).show();
		}
	}

	/**
	 * Cancellable variant with no dismiss listener.
	 */
	public static void showConfirmDialog(Context context,
										 String msg, DialogInterface.OnClickListener listener_ok,
										 DialogInterface.OnClickListener listener_cancle) {
		showConfirmDialog(context, msg, listener_ok, listener_cancle, true);
	}

	/**
	 * autoHideInput only decides whether back or an outside tap may cancel; dismissListener runs
	 * however the dialog closes, including after either button.
	 */
	public static void showConfirmDialog(final Context context,
										 String msg, DialogInterface.OnClickListener listener_ok,
										 DialogInterface.OnClickListener listener_cancle, DialogInterface.OnDismissListener dismissListener, boolean autoHideInput) {
		if (context != null) {
			new AlertDialog.Builder(context).
					setTitle("提示").
					setMessage(msg).
					setPositiveButton(context.getString(R.string.confirm), listener_ok).setOnDismissListener(dismissListener).setCancelable(autoHideInput).
					setNegativeButton(context.getString(R.string.cancle), listener_cancle).setCancelable(autoHideInput).
					show();

		}
	}

	public static void showConfirmDialog(final Context context,
										 String msg, DialogInterface.OnClickListener listener_ok,
										 DialogInterface.OnClickListener listener_cancle, boolean autoHideInput) {
		showConfirmDialog(context, msg, listener_ok, listener_cancle, null, autoHideInput);
	}

	/**
	 * 消息输入对话框
	 */
	public static void showEditDialog(final Context context,
									  String title, String defMsg,
									  int inputType, boolean autoHideInput, final InputCallback inputCallback) {
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final EditText view = new EditText(context);
			view.setPadding(14, 14, 14, 14);
			view.setText(defMsg);
			builder.setTitle(title);
			builder.setView(view);
			final InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);

			// Enter submits the text as not cancelled and closes the dialog; returning false lets
			// the key event continue to normal handling.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent arg2) {
					if(keyCode == KeyEvent.KEYCODE_ENTER) {
						inputCallback.onInput(view.getText().toString(), false);
						dialog.dismiss();
					}
					return false;
				}
			});
			view.setInputType(inputType);
			// Both buttons hide the soft keyboard before reporting, because the dialog closes
			// right after the click.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					inputMethodManager.hideSoftInputFromWindow(
							view.getWindowToken(), 0);
					inputCallback.onInput(view.getText().toString(), false);

				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					inputMethodManager.hideSoftInputFromWindow(
							view.getWindowToken(), 0);
					inputCallback.onInput(view.getText().toString(), true);

				}
			});
			// Only cancelability is set here; a back-press cancel reaches no listener, so
			// inputCallback is not called then.
			builder.setCancelable(autoHideInput);
			AlertDialog dialog = builder.create();
			// Posted so restartInput runs once the EditText is attached to the shown dialog's
			// window.
			view.post(new Runnable() {
				@Override
				public void run() {
					inputMethodManager.restartInput(view);
				}
			});
			dialog.show();
			// Called after show(), when the dialog's title and message views have been set up.
			enlargeDialogText(dialog);
		}
	}

	/**
	 * Shows the batch form prefilled with the given values; goodInfo supplies the name for the
	 * title and the shelf-life entries used by the date listeners. The dialog is not cancellable,
	 * so the callback hears either a filled map or null.
	 */
	public static void showBatchDialog(final Context context, String bh, String cost, String outDate, String endDate, String expiryDate, Map<String, String> goodInfo, MapCallback callback) {
		final Map<String, String> params = goodInfo;
		final MapCallback callback_fin = callback;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.add_new_batch, null);

		final EditText etBH = (EditText) textEntryView.findViewById(R.id.serialNum);
		final EditText etCost = (EditText) textEntryView.findViewById(R.id.costPrice);
		final TextView tvOutDate = (TextView) textEntryView.findViewById(R.id.starttime);
		final TextView tvEndDate = (TextView) textEntryView.findViewById(R.id.endtime);
		final TextView tvExpiryDate = (TextView) textEntryView.findViewById(R.id.validDate);

		// Once permissions load, the cost field is editable only if the 查看成本权限 entry is true.
		new PermissionLoader(context, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
			@Override
			public void onLoaded(Map<String, Boolean> result) {
				etCost.setEnabled(CommonUtil.isTrue(result.get("查看成本权限")));
			}
		});

		etBH.setText(bh);
		etCost.setText(cost);
		tvOutDate.setText(outDate);
		tvEndDate.setText(endDate);
		tvExpiryDate.setText(expiryDate);

		// Each listener is given the opposite field, so picking the out date fills the end date
		// forward from the shelf life and picking the end date fills the out date backward.
		tvOutDate.setOnClickListener(new ExpiryDateListener(tvEndDate, true, params));
        tvEndDate.setOnClickListener(new ExpiryDateListener(tvOutDate, false, params));

		builder.setTitle(String.format(Locale.CHINA, "输入'%s'批次信息", params.get("名称")));
		builder.setView(textEntryView);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// When checkValueRange returns true for the cost text, the form reopens with
					// the cost cleared and the other fields kept.
					if (CommonUtil.checkValueRange(etCost.getText().toString(), context, true))
						showBatchDialog(context, etBH.getText().toString(), "",
								tvOutDate.getText().toString(), tvEndDate.getText().toString(), tvExpiryDate.getText().toString(), params, callback_fin);
					else {
						// Length is measured in gb2312 bytes, so one Chinese character counts two;
						// 16 Chinese characters make 32 bytes, which is rejected and reopens the
						// form with the number cleared.
						if (etBH.getText().toString().getBytes(Charset.forName("gb2312")).length > 30) {
							DialogUtil.showToast(context, "超出30字符长度限制(1汉字=2字符)");
							showBatchDialog(context, "", "", tvOutDate.getText().toString(),
									tvEndDate.getText().toString(), tvExpiryDate.getText().toString(), params, callback_fin);
						} else {

							// 有效天数 is counted from getCustomDate, not from the out-date text, to
							// the parsed end date; an unparsable end date falls back to
							// getCustomDate as well.
							Date dOutDate = BaseApplication.getCustomDate();
							Date dEndDate = BaseApplication.getCustomDate();
							try {
								dEndDate = BillUtils.dateFormat.parse(tvEndDate.getText().toString());
							} catch (ParseException ignored) {
							}
							// A copy is filled and returned so the caller's map gains no new keys;
							// only 批次 is removed from both maps.
							Map<String, String> infos = new HashMap<>(params);
							infos.put("批号", etBH.getText().toString());
							infos.put("ischoose", "true");
							infos.put("出厂日期", tvOutDate.getText().toString());
							infos.put("保质期截止日期", tvEndDate.getText().toString());
							infos.put("成本价", etCost.getText().toString());
							infos.put("有效天数", String.valueOf(daysBetween(dOutDate, dEndDate)));
							infos.remove("批次");
							params.remove("批次");
							callback_fin.onResult(infos);
						}
					}
				} catch (UnsupportedCharsetException e) {
					// Charset.forName throws this when gb2312 is unavailable; the form then
					// reopens with number and cost cleared.
					e.printStackTrace();
					DialogUtil.showToast(context, "发生错误," + e.getMessage());
					showBatchDialog(context, "", "", tvOutDate.getText().toString(), tvEndDate.getText().toString(), tvExpiryDate.getText().toString(), params, callback_fin);
				}


			}
		});
		builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// null tells the caller the entry was cancelled.
				callback_fin.onResult(null);

			}
		});
		builder.show();
	}

	/**
	 * Whole days between two dates in either order: both are cut to local midnight, the
	 * millisecond gap is divided by one day and truncated, then made positive. Day 1 at 22:00 to
	 * day 3 at 01:00 gives 2, and swapping the arguments also gives 2.
	 */
	private static int daysBetween(Date startTime, Date endTime) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startTime);
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		startCal.set(Calendar.MILLISECOND, 0);

		Calendar endCal = Calendar.getInstance();
		endCal.setTime(endTime);
		endCal.set(Calendar.HOUR_OF_DAY, 0);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.MILLISECOND, 0);

		long start = startCal.getTime().getTime();
		long end = endCal.getTime().getTime();
		int result = (int) ((end - start) / (1000 * 60 * 60 * 24));
		return Math.abs(result);
	}

	/**
	 * Two linked date fields in one dialog, each opening showDatePicker clamped against the other;
	 * confirm passes both texts unchanged to the Kotlin callback, and cancel closes without
	 * calling it.
	 */
	public static void showTimeFilterDialog(final Context context, String startTime, String endTime, final kotlin.jvm.functions.Function2<String, String, kotlin.Unit> callback) {
		View form = LayoutInflater.from(context).inflate(R.layout.dialog_timefilter, null, false);
		final TextView tvStartTime = (TextView) form.findViewById(R.id.starttime);
		final TextView tvEndTime = (TextView) form.findViewById(R.id.endtime);
		tvStartTime.setText(startTime);
		tvEndTime.setText(endTime);
		tvStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(v, tvEndTime);
			}
		});
		tvEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(v, tvStartTime);
			}
		});
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.invoke(tvStartTime.getText().toString(), tvEndTime.getText().toString());
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.setTitle("时间段选择");
		dialog.setView(form);
		dialog.show();
	}

	/**
	 * Opens at the date parsed from date, or at today if parsing fails; a null context shows
	 * nothing.
	 */
	public static void showDatePickerDialog(Context context, String date, final DateCallback dateCallback) {
		if (context != null) {
			final Calendar calendar = Calendar.getInstance(Locale.CHINA);
			try {
				calendar.setTimeInMillis(BillUtils.dateFormat.parse(date).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int dateday) {
					// Reports only while the picker view is shown, so a date-set event raised
					// while it is not visible is dropped.
					if (datePicker.isShown()) {
						Calendar temp = Calendar.getInstance(Locale.CHINA);
						temp.set(year, month, dateday);
						dateCallback.onDatePicked(temp);
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			dialog.show();
		}
	}

	/**
	 * Variant without a neutral button.
	 */
	public static void showSingleChoiceDialog(Context context, String title, final String[] items, boolean autoHide, final IndexCallback indexCallback) {
		showSingleChoiceDialog(context, title, items, autoHide, indexCallback, null);
	}

	public static void showSingleChoiceDialog(Context context, String title, final String[] items, boolean autoHide, final IndexCallback indexCallback, String neutralName) {
		// Holds the last tapped row; it starts at 0 to match the preselected first item, so
		// confirming without a tap returns item 0.
		final int[] selected = {0};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected[0] = which;
			}
		}).setCancelable(autoHide).setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				indexCallback.onItemChosen(items[selected[0]], selected[0]);
			}
		}).setNegativeButton(context.getString(R.string.cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel still passes the selected item but with index -1, which is how callers
				// tell it apart from a choice.
				indexCallback.onItemChosen(items[selected[0]], -1);
			}
		});
		// The neutral button is added only for a non-empty name and just closes the dialog.
		if(!BillUtils.isEmptyValue(neutralName)) {
			builder.setNeutralButton(neutralName, null);
		}
		builder.show();
	}

	public static void showMultiChoiceDialog(Context context,
											 String text, final String[] items, final boolean[] values,
											 final MultiChoiceCallback multiChoiceCallback, final boolean allowEmptySelection) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		// Toggles write straight into the caller's values array, so the caller sees changes even
		// before a button is pressed.
		alert.setMultiChoiceItems(items, values, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
										boolean checked) {
						values[which] = checked;

					}
				}
		);
		alert.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						boolean isEmptySelection = true;
						for (boolean value : values) {
							if (value) {
								isEmptySelection = false;
								break;
							}
						}
						// With nothing checked and empty selection disallowed, a new dialog opens
						// from the overload that allocates its own array, so the retry starts
						// unchecked and reports that new array.
						if (allowEmptySelection || !isEmptySelection)
							multiChoiceCallback.onChoicesMade(values, false);
						else
							showMultiChoiceDialog(context, items, multiChoiceCallback, false);
					}
				}
		).setCancelable(false).setNegativeButton(context.getString(R.string.cancle),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Cancel clears every choice before reporting, so a cancelled callback
						// sees an all-false array.
						for (int i = 0; i < values.length; i++) {
							values[i] = false;
						}
						multiChoiceCallback.onChoicesMade(values, true);
					}
				}
		).show();
	}

	public static void showMultiChoiceDialog(Context context,
											 final String[] items, final MultiChoiceCallback multiChoiceCallback, final boolean allowEmptySelection) {
		// A fresh all-false array, so the dialog opens with nothing checked.
		final boolean[] values = new boolean[items.length];
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMultiChoiceItems(items, values, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
										boolean checked) {
						values[which] = checked;

					}
				}
		);
		alert.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						boolean isEmptySelection = true;
						for (boolean value : values) {
							if (value) {
								isEmptySelection = false;
								break;
							}
						}
						// An empty confirm is rejected by reopening this same overload with
						// another unchecked array.
						if (allowEmptySelection || !isEmptySelection)
							multiChoiceCallback.onChoicesMade(values, false);
						else
							showMultiChoiceDialog(context, items, multiChoiceCallback, false);
					}
				}
		).setCancelable(false).setNegativeButton(context.getString(R.string.cancle),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						for (int i = 0; i < values.length; i++) {
							values[i] = false;
						}
						multiChoiceCallback.onChoicesMade(values, true);
					}
				}
		).show();
	}


	/**
	 * Requires at least one choice unless allowEmptySelection is set.
	 */
	public static void showMultiChoiceDialog(Context context,
											 final String[] items, final boolean[] values, final MultiChoiceCallback multiChoiceCallback, final boolean allowEmptySelection) {
		showMinChoiceDialog(context, items, values, multiChoiceCallback, allowEmptySelection, 1);
	}

	/**
	 * Checkbox dialog that rejects a confirm with fewer than minSize choices by showing a toast
	 * and reopening with the same array.
	 */
	public static void showMinChoiceDialog(final Context context,
										   final String[] items, final boolean[] values, final MultiChoiceCallback multiChoiceCallback, final boolean allowEmptySelection, final int minSize) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMultiChoiceItems(items, values, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
										boolean checked) {
						values[which] = checked;

					}
				}
		);
		alert.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						int selectedSize = 0;
						for (boolean value : values) {
							if (value) {
								selectedSize++;
								// Counting stops once it passes minSize, since only whether the
								// count reaches minSize matters.
								if (selectedSize > minSize) {
									break;
								}
							}
						}
						// With minSize 2 and one box checked, the toast appears and the dialog
						// reopens on the same values array, so that box stays checked.
						if (allowEmptySelection || selectedSize >= minSize)
							multiChoiceCallback.onChoicesMade(values, false);
						else {
							DialogUtil.showToast(context, String.format(Locale.CHINA, "请至少选择%d项!", minSize));
							showMinChoiceDialog(context, items, values, multiChoiceCallback, false, minSize);
						}
					}
				}
		).setCancelable(false).setNegativeButton(context.getString(R.string.cancle),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Cancel clears every choice, so the callback gets an all-false array with
						// cancelled set.
						for (int i = 0; i < values.length; i++) {
							values[i] = false;
						}
						multiChoiceCallback.onChoicesMade(values, true);
					}
				}
		).show();
	}

	// Lets the dialog's text views show several lines instead of ellipsizing them
	private static void enlargeDialogText(AlertDialog dialog) {
		// Takes the first non-primitive field declared on the dialog's class as its inner
		// controller, then lets every TextView-typed field of that object wrap to 10 lines without
		// ellipsis.
		try {
			Field field = null;
			for (Field f : dialog.getClass().getDeclaredFields()) {
				if (!f.getType().isPrimitive()) {
					field = f;
					break;
				}
			}
			if (field != null) {
				field.setAccessible(true);
				Object alertObject = field.get(dialog);
				if (alertObject != null) {
					for (Field f : alertObject.getClass().getDeclaredFields()) {
						if (f.getType() == TextView.class) {
							f.setAccessible(true);
							TextView mTitleView = (TextView) f.get(alertObject);
							mTitleView.setSingleLine(false);
							mTitleView.setMaxLines(10);// 设置最多展示行数
							mTitleView.setEllipsize(null);// 设置多余的内容省略用的主法,这里设置就是不省略，全部显示
						}
					}
				}
			}
		} catch (Exception e) {
			// Any reflection failure is only logged, leaving the dialog's default text layout.
			e.printStackTrace();
		}
	}

    /**
     * Click handler for one date field of the batch form; after a pick it writes the tapped field
     * and derives dateView, the opposite end, from the shelf life in params.
     */
    private static class ExpiryDateListener implements View.OnClickListener {
		private Map<String, String> params;
		/**
		 * true on the out-date field, shifting the derived date forward; false on the end-date
		 * field, shifting it backward.
		 */
		boolean isStart;
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		TextView dateView;

		ExpiryDateListener(TextView dateView, boolean isStart, Map<String, String> params) {
			this.params = params;
			this.dateView = dateView;
			this.isStart = isStart;
			try {
				// Prefills calendar from dateView's text; unparsable text leaves the current time.
				calendar.setTimeInMillis(BillUtils.dateFormat.parse(dateView.getText().toString()).getTime());
			} catch (ParseException ignored) {
			}
		}

		@Override
		public void onClick(View v) {
			final TextView textView = (TextView) v;
			showDatePickerDialog(v.getContext(), textView.getText().toString(), new DateCallback() {
				@Override
				public void onDatePicked(Calendar day) {
					String type = BillUtils.toStringOrEmpty(params.get("保质期单位"));
					// The shelf-life count is negated for the end field; a missing or zero 保质期
					// makes amount 0, so only the tapped field changes.
					int amount = CommonUtil.toIntOrZero(params.get("保质期")) * (isStart ? 1 : -1);
					if (amount != 0) {
						textView.setText(BillUtils.dateFormat.format(day.getTime()));
						int unit;
						// 年 adds years, 个月 adds months, and any other or missing unit counts days.
						switch (type) {
							case "年":
								unit = Calendar.YEAR;
								break;
							case "个月":
								unit = Calendar.MONTH;
								break;
							default:
								unit = Calendar.DAY_OF_YEAR;
								break;
						}
						day.add(unit, amount);
						// Steps one day back toward the picked date so both ends are included: 12
						// 个月 from an out date gives an end date one day before the same date a
						// year later, and the end field does the reverse.
						day.add(Calendar.DAY_OF_YEAR, isStart ? -1 : 1);
						dateView.setText(BillUtils.dateFormat.format(day.getTime()));
					} else {
						textView.setText(BillUtils.dateFormat.format(day.getTime()));
					}

				}
			});

		}
	}

}
