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
import androidx.appcompat.app.a_2;
import androidx.core.view.a0_2;

import app.attrs.BooleanPrefs;
import app.overlay.ThemeOverlay;
import layout.SettingKeys;
import app.res.Styles;
import app.shape.BackgroundShapeDrawable;
import app.theme.ThemeColors;
import app.wrapper.ThemedContextWrapper;

/**
 * Dialog builder that themes its context and reads insets and a shaped background once, then
 * applies both to every dialog built by a().
 */
public class MaterialDialogBuilder extends a_2.a_3 {
  private final Rect insets;

  private static final int defaultThemeAttr = SettingKeys.dialogStyleAttr;
  private static final int defaultStyleAttr = Styles.dialogStyle;
  private static final int dialogThemeAttr = SettingKeys.dialogThemeAttr;

  @Nullable private Drawable background;

  public MaterialDialogBuilder(@NonNull Context context) {
    this(context, 0);
  }

  /**
   * A themeResId of 0 means use the theme from dialogThemeAttr; any other value is passed through
   * unchanged.
   */
  public MaterialDialogBuilder(@NonNull Context context, @StyleRes int themeResId) {
    super(wrapContext(context), resolveThemeResource(context, themeResId));

    // All lookups below use the context from b(), not the raw constructor argument.
    Context dialogContext = b();
    Resources.Theme theme = dialogContext.getTheme();

    // Read once here; a() reuses the same Rect for every dialog this builder creates.
    insets = DialogInsets.getInsetsFromAttrs(dialogContext, defaultThemeAttr, defaultStyleAttr);

    int defaultDialogColor =
        ThemeColors.getNamedColor(dialogContext, SettingKeys.dialogColorAttr, MaterialDialogBuilder.class.getCanonicalName());

    BackgroundShapeDrawable defaultDialogBackground =
            new BackgroundShapeDrawable(dialogContext, null, defaultThemeAttr, defaultStyleAttr);
    defaultDialogBackground.initialize(dialogContext);
    defaultDialogBackground.setFillColor(ColorStateList.valueOf(defaultDialogColor));

    // android.R.attr.dialogCornerRadius exists only from API 28, so older versions keep the
    // shape's own corners.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      TypedValue defaultCornerSize = new TypedValue();

      theme.resolveAttribute(android.R.attr.dialogCornerRadius, defaultCornerSize, true);
      // getDimension runs before the type check; its result is used only once the type proves to
      // be a dimension.
      float dimension =
          defaultCornerSize.getDimension(b().getResources().getDisplayMetrics());

      // An unresolved attribute leaves type as TYPE_NULL, and a negative radius is rejected; both
      // keep the default corners.
      if (defaultCornerSize.type == TypedValue.TYPE_DIMENSION && dimension >= 0) {
        defaultDialogBackground.setCornerRadius(dimension);
      }
    }

    // a() reads this field, and this is the only place it is assigned.
    background = defaultDialogBackground;
  }

  /**
   * Order matters: the overlay wraps the raw context, and the dialog theme, if any, wraps the
   * overlay.
   */
  @NonNull
  private static Context wrapContext(@NonNull Context context) {
    int themeResId = getDefaultThemeResource(context);
    Context wrappedContext =
        ThemeOverlay.wrap(context, null, defaultThemeAttr, defaultStyleAttr);

    // 0 means dialogThemeAttr did not resolve; the overlay context is then used alone.
    if (themeResId != 0) {
      wrappedContext = new ThemedContextWrapper(wrappedContext, themeResId);
    }

    return wrappedContext;
  }

  /**
   * Returns 0 when the attribute is unresolved; callers treat 0 as no theme.
   */
  private static int getDefaultThemeResource(@NonNull Context context) {
    TypedValue value = BooleanPrefs.resolve(context, dialogThemeAttr);
    return value == null ? 0 : value.data;
  }

  private static int resolveThemeResource(
      @NonNull Context context, @StyleRes int themeResId) {
    return themeResId == 0 ? getDefaultThemeResource(context) : themeResId;
  }

  /**
   * These overrides only narrow the return type, so chained calls keep returning
   * MaterialDialogBuilder.
   */
  @NonNull
  @Override
  public MaterialDialogBuilder c(
      @NonNull ListAdapter adapter, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.c(adapter, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder d(boolean cancelable) {
    return (MaterialDialogBuilder) super.d(cancelable);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder e(@Nullable View customTitle) {
    return (MaterialDialogBuilder) super.e(customTitle);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder f(@Nullable Drawable icon) {
    return (MaterialDialogBuilder) super.f(icon);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder g(int iconId) {
    return (MaterialDialogBuilder) super.g(iconId);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder h(@Nullable CharSequence title) {
    return (MaterialDialogBuilder) super.h(title);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder i(
      @NonNull CharSequence[] items,
      @Nullable boolean[] checkedItems,
      @Nullable DialogInterface.OnMultiChoiceClickListener listener) {
    return (MaterialDialogBuilder) super.i(items, checkedItems, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder j(int textId, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.j(textId, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder k(
      @Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.k(text, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder l(int textId, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.l(textId, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder m(@Nullable DialogInterface.OnDismissListener listener) {
    return (MaterialDialogBuilder) super.m(listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder n(@Nullable DialogInterface.OnKeyListener listener) {
    return (MaterialDialogBuilder) super.n(listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder o(int textId, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.o(textId, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder p(
      @Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.p(text, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder q(
      @NonNull ListAdapter adapter, int checkedItem, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.q(adapter, checkedItem, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder r(
      @NonNull CharSequence[] items, int checkedItem, @Nullable DialogInterface.OnClickListener listener) {
    return (MaterialDialogBuilder) super.r(items, checkedItem, listener);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder s(int messageId) {
    return (MaterialDialogBuilder) super.s(messageId);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder t(@Nullable CharSequence message) {
    return (MaterialDialogBuilder) super.t(message);
  }

  @NonNull
  @Override
  public MaterialDialogBuilder u(@Nullable View customContent) {
    return (MaterialDialogBuilder) super.u(customContent);
  }

  @Override
  public a_2 a() {
    // Background and touch handling are set after super.a() builds the dialog, since both need its
    // window.
    a_2 dialog = super.a();
    Window window = dialog.getWindow();
    View decorView = window.getDecorView();
    Drawable background = this.background;

    // Elevation is copied from the decor view only for the shape drawable; any other background is
    // used as is.
    if (background instanceof BackgroundShapeDrawable) {
      BackgroundShapeDrawable materialBackgroundDrawable = (BackgroundShapeDrawable) background;
      materialBackgroundDrawable.setElevation(a0_2.y(decorView));
    }

    // DialogTouchListener receives the same Rect that insets the background drawable.
    window.setBackgroundDrawable(DialogInsets.insetDrawable(background, insets));
    decorView.setOnTouchListener(new DialogTouchListener(dialog, insets));
    return dialog;
  }
}
