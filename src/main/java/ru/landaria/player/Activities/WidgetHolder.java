package ru.landaria.player.Activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of one widget preview page, built by BaseWidgetPrefActivity.inflateHolder. The parts a
 * widget does not show stay null.
 */
class WidgetHolder {
    View view;
    TextView artistText;
    TextView titleText;
    TextView countText;
    TextView elapsedText;
    TextView totalText;
    TextView additional1Text;
    TextView additional2Text;
    ImageView albumImage;
    ImageView background;
    ImageView playButton;
    ImageView nextButton;
    ImageView prevButton;
    ImageView loopButton;
    ImageView shuffleButton;
    ProgressBar progressBar;
}
