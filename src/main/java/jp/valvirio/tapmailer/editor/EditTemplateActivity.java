package jp.valvirio.tapmailer.editor;

import jp.valvirio.tapmailer.model.Template;

/**
 * タップメールの編集をするアクティビティのインターフェース
 */
interface EditTemplateActivity
{
    /**
     * テンプレートに設定されているデータを作成する
     *
     * @return 表示しているデータから出来るテンプレートのデータ
     */
    Template createTemplate();

    /**
     * 入力必須項目が入力されているかチェックする
     *
     * @return true:入力されたきたデータでOKの場合
     */
    boolean mustInput();
}
