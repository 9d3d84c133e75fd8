/*
 * Builds AlertDialogs whose context is wrapped in the dialog theme overlay and whose window
 * background is a shaped, inset Material drawable. The constructor resolves the theme, reads the
 * insets through DialogInsets, and prepares the background with the theme's dialog color and, on
 * API 28+, its corner radius. create() builds the dialog through the superclass, then installs
 * that background and a touch listener that both use the same insets. Each setter override only
 * narrows its return type so chained calls stay typed as this builder.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import com.google.android.material.dialog.InsetDialogOnTouchListener;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import layout.SettingKeys;
import app.res.Styles;
import app.theme.ThemeColors;

/**
 * Dialog builder that themes its context and reads insets and a shaped background once, then
 * applies both to every dialog built by create().
 */
public class MaterialDialogBuilder extends AlertDialog.Builder {
  /**
   * Read once in the constructor and shared by every dialog that create() builds.
   */
  private final Rect insets;

  /**
   * Style attribute and default style used for the insets, the theme overlay and the background
   * shape.
   */
  private static final int defaultStyleAttr = SettingKeys.dialogStyleAttr;
  private static final int defaultStyleRes = Styles.dialogStyle;
  /**
   * Theme attribute whose resolved resource id becomes the dialog theme when none is passed.
   */
  private static final int dialogThemeAttr = SettingKeys.dialogThemeAttr;

  /**
   * Set to a MaterialShapeDrawable in the constructor; create() wraps it in the insets.
   */
  @Nullable private Drawable background;

  public MaterialDialogBuilder(@NonNull Context context) {
    // A theme id of 0 means the theme comes from dialogThemeAttr.
    this(context, 0);
  }

  public MaterialDialogBuilder(@NonNull Context context, @StyleRes int themeResId) {
    // Both the wrapped context and the theme id are computed from the raw context before the
    // superclass stores them.
    super(wrapContext(context), resolveThemeResource(context, themeResId));

    // All lookups below use the context from getContext(), not the raw constructor argument.
    Context dialogContext = getContext();
    Resources.Theme theme = dialogContext.getTheme();

    // Read once here; create() reuses the same Rect for every dialog this builder creates.
    insets = DialogInsets.getInsetsFromAttrs(dialogContext, defaultStyleAttr, defaultStyleRes);

    // The fill color comes from the theme's dialog color attribute, resolved in the wrapped
    // context.
    int defaultDialogColor =
        ThemeColors.getNamedColor(dialogContext, SettingKeys.dialogColorAttr, MaterialDialogBuilder.class.getCanonicalName());

    // Shape and elevation overlay come from the default style. The elevation itself is set later
    // in create(), from the dialog's decor view.
    MaterialShapeDrawable defaultDialogBackground =
            new MaterialShapeDrawable(dialogContext, null, defaultStyleAttr, defaultStyleRes);
    defaultDialogBackground.initializeElevationOverlay(dialogContext);
    defaultDialogBackground.setFillColor(ColorStateList.valueOf(defaultDialogColor));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      TypedValue defaultCornerSize = new TypedValue();

      theme.resolveAttribute(android.R.attr.dialogCornerRadius, defaultCornerSize, true);
      float dimension =
          defaultCornerSize.getDimension(getContext().getResources().getDisplayMetrics());

      // The corner radius is applied only when the attribute resolves to a non-negative dimension;
      // otherwise the corners set by the style stay.
      if (defaultCornerSize.type == TypedValue.TYPE_DIMENSION && dimension >= 0) {
        defaultDialogBackground.setCornerSize(dimension);
      }
    }

    // create() reads this field, and this is the only place it is assigned.
    background = defaultDialogBackground;
  }

  /**
   * Applies the Material overlay first, then, when the dialog theme attribute resolves, a
   * ContextThemeWrapper with that theme on top.
   */
  @NonNull
  private static Context wrapContext(@NonNull Context context) {
    int themeResId = getDefaultThemeResource(context);
    Context wrappedContext =
        MaterialThemeOverlay.wrap(context, null, defaultStyleAttr, defaultStyleRes);

    if (themeResId != 0) {
      wrappedContext = new ContextThemeWrapper(wrappedContext, themeResId);
    }

    return wrappedContext;
  }

  private static int getDefaultThemeResource(@NonNull Context context) {
    TypedValue value = MaterialAttributes.resolve(context, dialogThemeAttr);
    // value.data holds the resolved theme resource id, and 0 means the attribute was not found.
    return value == null ? 0 : value.data;
  }

  private static int resolveThemeResource(
      @NonNull Context context, @StyleRes int themeResId) {
    // A non-zero id passed by the caller wins over the theme attribute.
    return themeResId == 0 ? getDefaultThemeResource(context) : themeResId;
  }

  /**
   * Like every setter below, this only casts the superclass result, which is this builder, so
   * chains keep this type.
   */
  @NonNull
  @Override
  public MaterialDialogBuilder setAdapter(
      @NonNull ListAdapter adapter, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setAdapter(adapter, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setCancelable(boolean cancelable) {
    return (MaterialDialogBuilder) super.setCancelable(cancelable);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setCustomTitle(@Nullable View customTitle) {
    return (MaterialDialogBuilder) super.setCustomTitle(customTitle);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setIcon(@Nullable Drawable icon) {
    return (MaterialDialogBuilder) super.setIcon(icon);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setMessage(int messageId) {
    return (MaterialDialogBuilder) super.setMessage(messageId);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setMessage(@Nullable CharSequence message) {
    return (MaterialDialogBuilder) super.setMessage(message);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setMultiChoiceItems(
      @NonNull CharSequence[] items,
      @Nullable boolean[] checkedItems,
      @Nullable DialogInterface.OnMultiChoiceClickListener listener) {
    return (MaterialDialogBuilder) super.setMultiChoiceItems(items, checkedItems, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setNegativeButton(int textId, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setNegativeButton(textId, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setNegativeButton(
      @Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setNegativeButton(text, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setNeutralButton(int textId, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setNeutralButton(textId, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
    return (MaterialDialogBuilder) super.setOnDismissListener(listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setOnKeyListener(@Nullable DialogInterface.OnKeyListener listener) {
    return (MaterialDialogBuilder) super.setOnKeyListener(listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setPositiveButton(int textId, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setPositiveButton(textId, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setPositiveButton(
      @Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setPositiveButton(text, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setSingleChoiceItems(
      @NonNull ListAdapter adapter, int checkedItem, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setSingleChoiceItems(adapter, checkedItem, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setSingleChoiceItems(
      @NonNull CharSequence[] items, int checkedItem, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.setSingleChoiceItems(items, checkedItem, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setTitle(int titleId) {
    return (MaterialDialogBuilder) super.setTitle(titleId);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setTitle(@Nullable CharSequence title) {
    return (MaterialDialogBuilder) super.setTitle(title);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder setView(@Nullable View customContent) {
    return (MaterialDialogBuilder) super.setView(customContent);
  }

  @Override
  public AlertDialog create() {
    // Background and touch handling are set after super.create() builds the dialog, since both need its
    // window.
    AlertDialog dialog = super.create();
    Window window = dialog.getWindow();
    View decorView = window.getDecorView();
    Drawable background = this.background;

    // Matches the drawable's elevation to the decor view so the elevation overlay tints it to the
    // window's actual height.
    if (background instanceof MaterialShapeDrawable) {
      MaterialShapeDrawable materialBackgroundDrawable = (MaterialShapeDrawable) background;
      materialBackgroundDrawable.setElevation(ViewCompat.getElevation(decorView));
    }

    // InsetDialogOnTouchListener receives the same Rect that insets the background drawable.
    window.setBackgroundDrawable(DialogInsets.insetDrawable(background, insets));
    // The listener is given the built dialog together with the inset bounds it checks touches
    // against.
    decorView.setOnTouchListener(new InsetDialogOnTouchListener(dialog, insets));
    return dialog;
  }
}
