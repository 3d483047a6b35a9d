/*
 * Declares the single Done action that each reminder editor screen implements.
 */
package jp.valvirio.tapmailer.editor;

interface EditReminderActivity {
    /**
     * 'Done' ボタンを押した時にリマインダーを設定
     */
    void saveReminder();
}
