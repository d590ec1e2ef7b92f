/*
 * Runnable that shows a validation error's message in the menu fragment. The error is captured at
 * construction, so the message is read when the runnable runs.
 */
package ru.landaria.player;

import ru.landaria.player.Apis.ValidationErrorData;

class MainActivity$22
  implements Runnable
{
  final MainActivity activity;
  final ValidationErrorData data;
  
  MainActivity$22(MainActivity paramMainActivity, ValidationErrorData paramValidationErrorData)
  {
    this.activity = paramMainActivity;
    this.data = paramValidationErrorData;
  }
  
  @Override
  public void run()
  {
    this.activity.menuFragment.showError(this.data.message);
  }
}
