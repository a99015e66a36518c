/*
 * Joins the images named after the first argument into one multipage file, written as TIFF or
 * PostScript depending on the output name, then prints the page count.
 */
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.co.velralio.dsdk.util.image.MultipagePS;
import jp.co.velralio.dsdk.util.image.MultipageTiff;

/**
 * 使用例。<br>
 * 画像ファイルを順に連結し、OUT が .tif/.tiff ならTIFFファイル、それ以外はPostScriptファイルを出力します。<br>
 * java -cp target/classes example/Example.java OUT IN...
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// Needs an output name plus at least one input; otherwise exits with status 2.
		if (args.length < 2){
			System.err.println("usage: java -cp target/classes example/Example.java OUT IN...");
			System.exit(2);
		}
		String out_name = args[0];
		int pages;
		// endsWith is case-sensitive, so a name like out.TIF gets PostScript output.
		if (out_name.endsWith(".tif") || out_name.endsWith(".tiff")){
			MultipageTiff tiff = new MultipageTiff();
			for (int i=1; i<args.length; i++) tiff.addPage(args[i]);
			pages = tiff.getPageCount();
			// Try-with-resources closes the stream, flushing its buffer, even when write throws.
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(out_name))){
				tiff.write(out);
			}
		}
		else{
			MultipagePS ps = new MultipagePS();
			for (int i=1; i<args.length; i++) ps.addPage(args[i]);
			pages = ps.getPageCount();
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(out_name))){
				ps.write(out);
			}
		}
		System.out.println(pages + " pages written to " + out_name);
	}
}
