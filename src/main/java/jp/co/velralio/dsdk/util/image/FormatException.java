package jp.co.velralio.dsdk.util.image;

/**
 * ファイルフォーマット例外クラス。<br>
 * 対応していないフォーマットのファイルが指定された場合に発生します。
 */
public class FormatException extends Exception
{
/**
 * FormatExceptionクラスのコンストラクタ(1)
 */
	public FormatException()
	{
		super();
	}

/**
 * FormatExceptionクラスのコンストラクタ(2)
 * @param message 詳細メッセージ
 */
	public FormatException(String message)
	{
		super(message);
	}
}
