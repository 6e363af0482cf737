package ru.ralrovik.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import ru.ralrovik.app.R;

/**
 * Класс расширяет стандартные возможности поля ввода текста, позволяет:
 * - скрыть hint (подсказку) при получении фокуса и вернуть её при потере фокуса
 * - установить на редактируемый пользователем текст статус ошибки,
 * который будет корректно отображен до и после того как пользователь выберет данное поле
 *
 */
public class EditTextWithExtendedHint extends EditText {
    /**
     * Обозначение состояния, в котором находится объект, когда нет ошибки.
     */
    final public static int STATE_DEFAULT = 1;
    /**
     * Обозначение состояния, в котором находится объект, когда есть ошибка.
     */
    final public static int STATE_ERROR = 2;
    /**
     * Holds the caller's listener. The listener installed on super is always the internal one,
     * which forwards to this.
     */
    private OnFocusChangeListener onFocusChangeListener = null;
    /**
     * Сохранённое значение текущего состояния.
     */
    private int mCurrentState = STATE_DEFAULT;
    private CharSequence mCachedHint = null;

    public EditTextWithExtendedHint(Context context) {
        super(context);
        initFocusChangeListener();
    }

    public EditTextWithExtendedHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFocusChangeListener();
    }

    public EditTextWithExtendedHint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFocusChangeListener();
    }

    /**
     * Uses super because the override below only stores the listener and would never install the
     * internal handler.
     */
    private void initFocusChangeListener() {
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The caller is notified before the hint changes, so it still sees the hint from
                // before the focus change.
                if(onFocusChangeListener != null){
                    onFocusChangeListener.onFocusChange(v, hasFocus);
                }
                if (hasFocus) {
                    hideExtendedHint();
                } else {
                    showHint();
                }
            }
        });
    }

    /**
     * Does not call super, so the hint handling stays installed. Passing null removes only the
     * forwarded listener.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        onFocusChangeListener = l;
    }

    private void hideExtendedHint(){
        // The hint is cached only on the first focus gain. A hint set later is replaced by the
        // cached one when focus is lost.
        if(mCachedHint == null){
            mCachedHint = this.getHint();
        }
        this.setHint("");
    }

    private void showHint(){
        // If the field never had focus, nothing is cached and the hint is left as it is.
        if(mCachedHint != null){
            this.setHint(mCachedHint);
        }
    }

    /**
     * Переключение состояния: устанавливает фон ошибки или обычный фон, сохраняя отступы.
     *
     * @param state State to transition to
     * @see #STATE_DEFAULT
     * @see #STATE_ERROR
     */
    public void setState(final int state) {
        // Запомним отступы, чтобы затем их заново применить
        final int paddingTop = this.getPaddingTop();
        final int paddingBottom = this.getPaddingBottom();
        final int paddingLeft = this.getPaddingLeft();
        final int paddingRight = this.getPaddingRight();

        // Any value other than STATE_ERROR is handled as the default state.
        mCurrentState = state;

        if (mCurrentState == STATE_ERROR) {
            if (hasFocus()) {
                this.setBackgroundResource(R.drawable.ic_regerror);
            }
            else {
                this.setBackgroundResource(R.drawable.ic_regerror);
            }
        }
        else {
            this.setBackgroundResource(R.drawable.textfield_state_selector);
            // Returning to the default state also drops any listener set through
            // setOnFocusChangeListener; hint toggling keeps working.
            setOnFocusChangeListener(null);
        }

        // Восстанавливаем отступы, сохраненные ранее, так как смена фона их сбрасывает
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
