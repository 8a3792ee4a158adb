/*
 * Builds the three dialogs of a duel flow: name entry, a duel-start confirmation, and a result
 * screen. Each one sizes its window and views from the screen width in pixels, loads a layout,
 * applies the common handler's dialog font and button drawable, and shows itself through
 * DialogsHandler.showDialogWithoutNovigation. A valid name in the name dialog leads to the start
 * dialog, whose OK button calls duelService.startDuel(); the result dialog's button calls
 * activity.start(false). Every method reads the DataProvider singleton's common handler and casts
 * it to ObbevelActivity to size button text.
 */
package com.obbevel.common.duel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obbevel.common.ICommonHandler;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.dialogs.DialogSettings;
import com.obbevel.common.dialogs.DialogsHandler;
import com.obbevel.common.duel.service.DuelService;
import com.obbevel.common.popup.PopupManager;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.ui.AutoResizeTextViewNew;

public class DuelDialogs {
  
  /**
   * Shows the confirmation before a duel, with the message built by filling the duel_dialog_text
   * format with the number 50. Only the OK button starts the duel; the other button just closes
   * the dialog.
   */
  public static void showDuelDialog(final ObbevelActivity activity, final DuelService duelService) {
    final DataProvider dataProvider = DataProvider.getInstance();
    final ICommonHandler ch = dataProvider.getCommonHandler();
    final Dialog dialog = new Dialog(ch.getContext(), android.R.style.Theme_Translucent);
    // Screen metrics come from the handler's context, which must be an Activity, or the cast below
    // throws ClassCastException.
    final DisplayMetrics dm = new DisplayMetrics();
    ((Activity)ch.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
      final int width = dm.widthPixels;
      final Window window = dialog.getWindow();
      // The window is 10/13 of the screen width wide and 8/12 of it high, using integer division;
      // at 1300 px that gives 1000 x 866.
      window.setLayout(width * 10 / 13, width * 8 / 12);

      // Android requires requestWindowFeature before setContentView, so this order must stay.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.duel_start);

      // title setup
      final AutoResizeTextViewNew title = dialog.findViewById(R.id.duel_title);
      title.setTextSize(200);
      title.setTypeface(dataProvider.getCommonHandler().getDialogFont());
      // The title box matches the window width and is width/7 high, e.g. 1000 x 185 at a 1300 px
      // screen.
      LinearLayout.LayoutParams layoutParamsTextView2 = new LinearLayout.LayoutParams(width * 10 / 13, width / 7);
      title.setLayoutParams(layoutParamsTextView2);
      title.setPadding(width / 20, width / 40, width / 20, 0);
      title.setGravity(Gravity.CENTER_HORIZONTAL);

      // message
      final AutoResizeTextViewNew message = dialog.findViewById(R.id.duel_text);
      message.setSingleLine(false);
      message.setText(String.format(activity.getResources().getString(R.string.duel_dialog_text), 
          50));
      message.setTextSize(200);
      message.setTypeface(dataProvider.getCommonHandler().getDialogFont());
      // The message box is a third of the screen width high, twice the space given to the title,
      // so multi-line text can fit.
      LinearLayout.LayoutParams layoutParamsTextView3 = new LinearLayout.LayoutParams(width * 10 / 13, width / 3);
      message.setPadding(width / 25, 0, width / 25, 0);
      message.setLayoutParams(layoutParamsTextView3);
      message.setGravity(Gravity.START);

      // button
      final Button btn_dialog_menu_cancel = dialog.findViewById(R.id.duel_cancel);
      btn_dialog_menu_cancel.setShadowLayer(3, -1, 2, Color.BLACK);
      btn_dialog_menu_cancel.setBackgroundDrawable(ch.getContext().getResources()
              .getDrawable(R.drawable.button));
      
      btn_dialog_menu_cancel.setTypeface(dataProvider.getCommonHandler().getDialogFont());
      btn_dialog_menu_cancel.setGravity(Gravity.CENTER);
      
      btn_dialog_menu_cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
            dialog.cancel();
        }
      });
      LinearLayout.LayoutParams btn_layoutParam;
      btn_layoutParam = DialogSettings.setOneDialogParamsMenuLeft(dm);
      // The bottom margin scales with the screen, e.g. 1300 / 200 = 6 px.
      btn_layoutParam.bottomMargin = dm.widthPixels / 200;
      btn_dialog_menu_cancel.setLayoutParams(btn_layoutParam);

      // button
      final Button btn_dialog_menu_ok = dialog.findViewById(R.id.duel_ok);
      btn_dialog_menu_ok.setShadowLayer(3, -1, 2, Color.BLACK);
      btn_dialog_menu_ok.setBackgroundDrawable(ch.getContext().getResources().getDrawable(R.drawable.button));
      
      btn_dialog_menu_ok.setTypeface(dataProvider.getCommonHandler().getDialogFont());
      btn_dialog_menu_ok.setGravity(Gravity.CENTER);
      btn_dialog_menu_ok.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
            // The dialog is cancelled before startDuel runs, so it is already closing when the
            // duel begins.
            dialog.cancel();
            duelService.startDuel();
        }
      });
      LinearLayout.LayoutParams btn_layoutParam2;
      btn_layoutParam2 = DialogSettings.setOneDialogParamsMenuRight(dm);
      btn_layoutParam2.bottomMargin = dm.widthPixels / 200;
      btn_dialog_menu_ok.setLayoutParams(btn_layoutParam2);
      // This cast assumes the common handler is a ObbevelActivity.
      final ObbevelActivity commonActivity = ((ObbevelActivity)dataProvider.getCommonHandler());
      // Each button reports the text size that fits its own label; both then use the smaller one
      // so they look the same, e.g. 18 and 22 give 18.
      float size1 = commonActivity.getButtonTextSize(btn_dialog_menu_cancel);
      float size2 = commonActivity.getButtonTextSize(btn_dialog_menu_ok);
      float size = (size1 < size2) ? size1 : size2;
      btn_dialog_menu_cancel.setTextSize(size);
      btn_dialog_menu_ok.setTextSize(size);
      // With both flags off, neither the back key nor a touch outside closes the dialog; only its
      // two buttons do.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      DialogsHandler.showDialogWithoutNovigation(dialog);
  }

  /**
   * Shows the end-of-duel result in the connecterror layout. title and buttonText are string
   * resource ids, while message is literal text. The single button closes the dialog and calls
   * activity.start(false).
   */
  public static void showDuelFinishDialog(final ObbevelActivity activity, int title, String message, int buttonText) {
    final DataProvider dataProvider = DataProvider.getInstance();
    final ICommonHandler ch = dataProvider.getCommonHandler();
    final Dialog dialog = new Dialog(ch.getContext(), android.R.style.Theme_Translucent);
    final DisplayMetrics dm = new DisplayMetrics();
    ((Activity)ch.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
      final int width = dm.widthPixels;
      final Window window = dialog.getWindow();
      // Same window proportions as the start dialog: 10/13 of the width by 8/12 of it.
      window.setLayout(width * 10 / 13, width * 8 / 12);

      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.connecterror);

      // title setup
      final AutoResizeTextViewNew title1 = dialog.findViewById(R.id.error_title);
      title1.setTextSize(200);
      title1.setTypeface(dataProvider.getCommonHandler().getDialogFont());
      LinearLayout.LayoutParams layoutParamsTextView2 = new LinearLayout.LayoutParams(width * 10 / 13, width / 7);
      title1.setLayoutParams(layoutParamsTextView2);
      title1.setText(title);
      title1.setPadding(width / 20, width / 40, width / 20, 0);
      title1.setGravity(Gravity.CENTER_HORIZONTAL);

      // message
      final AutoResizeTextViewNew message1 = dialog.findViewById(R.id.error_text);
      message1.setSingleLine(false);
      message1.setTextSize(200);
      message1.setText(message);
      message1.setTypeface(dataProvider.getCommonHandler().getDialogFont());
      LinearLayout.LayoutParams layoutParamsTextView3 = new LinearLayout.LayoutParams(width * 10 / 13, width / 3);
      message1.setPadding(width / 25, 0, width / 25, 0);
      message1.setLayoutParams(layoutParamsTextView3);
      // Unlike the start dialog's left-aligned message, this one is centered.
      message1.setGravity(Gravity.CENTER);

      // button
      final Button btn_dialog_menu_close = dialog.findViewById(R.id.error_close);
      btn_dialog_menu_close.setShadowLayer(3, -1, 2, Color.BLACK);
      btn_dialog_menu_close.setText(buttonText);
      btn_dialog_menu_close.setBackgroundDrawable(
              ch.getContext().getResources().getDrawable(R.drawable.button));
      
      btn_dialog_menu_close.setTypeface(dataProvider.getCommonHandler().getDialogFont());
      btn_dialog_menu_close.setGravity(Gravity.CENTER);
      btn_dialog_menu_close.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
            dialog.cancel();
            // The dialog is cancelled before activity.start(false) runs, so it is gone before
            // control returns to the activity.
            activity.start(false);
        }
      });
      LinearLayout.LayoutParams btn_layoutParam = DialogSettings.setOneDialogParams(dm);
      btn_dialog_menu_close.setLayoutParams(btn_layoutParam);
      
      // With only one button there is nothing to match, so its own fitted size is used directly.
      btn_dialog_menu_close.setTextSize(((ObbevelActivity)dataProvider.getCommonHandler()).
      getButtonTextSize(btn_dialog_menu_close));
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      DialogsHandler.showDialogWithoutNovigation(dialog);
  }

  /**
   * Collects a player name before a duel. Metrics come from the dm argument rather than from the
   * display. The name is checked for 3 to 25 characters, and a valid one opens showDuelDialog with
   * duelService. Only the Enter-key path also passes the name to the separate service argument.
   */
  public static void showNameDialog(final ObbevelActivity activity, final DuelService duelService,
      final SavesHandler savesHandler, final DisplayMetrics dm, final DuelService service) {
    final DataProvider dataProvider = DataProvider.getInstance();
    final ICommonHandler ch = dataProvider.getCommonHandler();
    final Dialog dialog = new Dialog(ch.getContext(), android.R.style.Theme_Translucent);
    final int width = dm.widthPixels;
    // Holds ok at index 0 and cancel at index 1 so the loop below can find the longer label.
    final Button[] buttons = new Button[2];
        final Window window = dialog.getWindow();
        // This window is 11/15 of the screen width wide and 7/11 of it high; at 1500 px that gives
        // 1100 x 954.
        window.setLayout(width * 11 / 15, width * 7 / 11);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.submit_score);

        // title setup
        final AutoResizeTextViewNew title = dialog.findViewById(R.id.submit_score_title);
        title.setTextSize(200);
        title.setTypeface(dataProvider.getCommonHandler().getDialogFont());
        LinearLayout.LayoutParams layoutParamsTextView2 = new LinearLayout.LayoutParams(width * 11 / 15, width * 2 / 15);
        title.setLayoutParams(layoutParamsTextView2);
        title.setPadding(width / 20, width / 40, width / 20, 0);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // name
        final AutoResizeTextViewNew name = dialog.findViewById(R.id.submit_score_name);
        name.setTextColor(Color.parseColor("#ffffff"));
        name.setTextSize(200);
        name.setTypeface(dataProvider.getCommonHandler().getDialogFont());
        name.setPadding(width / 8, 0, width / 8, 0);
        LinearLayout.LayoutParams layoutEditView = new LinearLayout.LayoutParams(width * 12 / 15, width / 6);
        name.setLayoutParams(layoutEditView);

        // edit view
        final EditText edit = dialog.findViewById(R.id.submit_score_edit);
        // Prefills the field with the name saved from an earlier entry.
        edit.setText(savesHandler.getSavedNameForScore());
        edit.setBackgroundResource(R.drawable.edittext_border);
        edit.setSingleLine(true);
        edit.setOnKeyListener(new View.OnKeyListener() {
          public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key-down event of Enter is handled and consumed. Other keys return false so
            // the EditText processes them normally.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
              // Accepts lengths from 3 to 25 inclusive: "ab" fails, "abc" passes, and 26
              // characters fail. A failure shows a popup anchored to the activity's mainMenu view
              // and leaves the dialog open.
              if (edit.getText().toString().length() < 3 || edit.getText().toString().length() > 25) {
                PopupManager.showPopupTop(
                    activity,
                    activity.findViewById(R.id.mainMenu),
                    activity.getResources().getString(R.string.name_error), -1, 
                    20, 1000, null);
              } else {
                // On Enter, the dialog closes first, then the name goes to service and to the
                // saved store before the start dialog opens.
                dialog.dismiss();
                service.setName(edit.getText().toString());
                savesHandler.setSavedNameForScore(edit.getText().toString());
                showDuelDialog(activity, duelService);
              }
              return true;
            }
            return false;
          }
        });

        // button
        final Button ok = dialog.findViewById(R.id.submit_score_ok);
        ok.setTypeface(dataProvider.getCommonHandler().getDialogFont());
        ok.setGravity(Gravity.CENTER);
        buttons[0] = ok;
        ok.setOnClickListener(new View.OnClickListener() {
          public void onClick(final View v) {
            // Uses the same 3 to 25 character rule as the Enter key, but its error popup passes
            // Color.GRAY where the Enter path passes -1.
            if (edit.getText().toString().length() < 3 || edit.getText().toString().length() > 25) {
              PopupManager
              .showPopupTop(
                  activity,
                  activity.findViewById(R.id.mainMenu),
                  activity.getResources().getString(
                      R.string.name_error), Color.GRAY,
                      20, 1000, null);
            } else {
              // The OK path saves the name and opens the start dialog but does not call
              // service.setName, unlike the Enter path.
              dialog.dismiss();
              savesHandler.setSavedNameForScore(edit.getText()
                  .toString());
              showDuelDialog(activity, duelService);
            }
          }
        });

        // button 2
        final Button cancel = dialog.findViewById(R.id.submit_score_cancel);
        cancel.setTypeface(dataProvider.getCommonHandler().getDialogFont());
        cancel.setGravity(Gravity.CENTER);
        buttons[1] = cancel;
        cancel.setOnClickListener(new View.OnClickListener() {
          public void onClick(final View v) {
            // Cancel only dismisses the dialog; the name is not saved and no start dialog is
            // shown.
            dialog.dismiss();
          }
        });
        LinearLayout.LayoutParams btn_layoutParam;
        // One LayoutParams object is shared by both buttons, so changing it affects both.
        btn_layoutParam = DialogSettings.setDialogParams(dm, false);
        ok.setLayoutParams(btn_layoutParam);
        cancel.setLayoutParams(btn_layoutParam);
        int max = 0;
        int maxInd = 0;
        // Finds the button with the longest label; because the test is strictly greater, a tie
        // keeps the earlier index. With labels of 2 and 6 characters, maxInd ends at 1.
        for (int i = 0; i < buttons.length; i++) {
          if (buttons[i].getText().length() > max) {
            max = buttons[i].getText().length();
            maxInd = i;
          }
          buttons[i].setShadowLayer(3, -1, 2, Color.BLACK);
        }
        final ObbevelActivity commonActivity = ((ObbevelActivity) dataProvider.getCommonHandler());
        // The size that fits the longest label is applied to both buttons, so the shorter label
        // also fits and the two match.
        float size = commonActivity.getButtonTextSize(buttons[maxInd]);
        ok.setTextSize(size);
        cancel.setTextSize(size);
        // The back key will not close this dialog, so a button must be used to leave it.
        dialog.setCancelable(false);
        DialogsHandler.showDialogWithoutNovigation(dialog);
  }
}
