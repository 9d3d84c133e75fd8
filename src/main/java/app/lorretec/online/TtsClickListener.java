/*
 * Click handler bound to the application's shared TextToSpeech engine. A click while speech is
 * playing stops it; otherwise it runs the subclass action, which can queue speech through speak.
 */
package app.lorretec.online;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;

import app.base.BaseApplication;

public abstract class TtsClickListener implements View.OnClickListener {
    private TextToSpeech tts;

    public TtsClickListener(Context context) {
        // The application object must be a BaseApplication or the cast throws. tts may come back
        // null, and then clicks do nothing.
        BaseApplication appContext = (BaseApplication) context.getApplicationContext();
        tts = appContext.getTextToSpeech();
    }

    protected abstract void performAction();

    protected void speak(String ttsString, Object... parameters) {
        // String.format fills in the parameters, and QUEUE_ADD places the text after any pending
        // speech.
        ttsString = String.format(ttsString, parameters);
        tts.speak(ttsString, TextToSpeech.QUEUE_ADD, null, "1");
    }

    @Override
    public void onClick(View aView) {
        if (tts == null) return;
        if (tts.isSpeaking()) {
            tts.stop();
        } else {
            performAction();
        }
    }
}
