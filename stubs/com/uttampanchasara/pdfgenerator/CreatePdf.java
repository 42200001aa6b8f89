// Small replacement of PDF-Generator's CreatePdf: writes the HTML content as plain text lines into a Helvetica PDF and reports its path.
package com.uttampanchasara.pdfgenerator;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreatePdf {

    private static final int LINES_PER_PAGE = 50;

    private String mPdfName;
    private String mContent;
    private String mFilePath;
    private PdfCallbackListener mListener;

    public CreatePdf(Context context) {
    }

    public CreatePdf setPdfName(String pdfName) {
        mPdfName = pdfName;
        return this;
    }

    /**
     * The flag is ignored, so no print dialog ever opens; the library can open the system print
     * dialog once the file is written.
     */
    public CreatePdf openPrintDialog(boolean open) {
        return this;
    }

    /**
     * The base URL is ignored, so relative images or styles in the content never load; the library
     * renders the HTML against it.
     */
    public CreatePdf setContentBaseUrl(String baseUrl) {
        return this;
    }

    public CreatePdf setContent(String content) {
        mContent = content;
        return this;
    }

    public CreatePdf setFilePath(String filePath) {
        mFilePath = filePath;
        return this;
    }

    public CreatePdf setCallbackListener(PdfCallbackListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Writes <file path>/<pdf name>, creating the folder, and reports the file's absolute path.
     */
    public void create() {
        // Runs on the calling thread and calls the listener before returning, unlike the library,
        // which renders the HTML in a WebView and reports later.
        File folder = new File(mFilePath);
        File file = new File(folder, mPdfName);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf(lines(mContent)));
        } catch (IOException e) {
            mListener.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        mListener.onSuccess(file.getAbsolutePath());
    }

    /**
     * Rows, headings, paragraphs and line breaks end a line; table cells are spaced apart; long
     * lines are cut at 100 characters.
     */
    private static List<String> lines(String html) {
        String text = html.replaceAll("\\s+", " ")
                .replaceAll("(?i)<br\\s*/?>|</(tr|h\\d|p|div|table)>", "\n")
                .replaceAll("(?i)</td>", "   ")
                .replaceAll("<[^>]*>", "");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            for (; line.length() > 100; line = line.substring(100)) lines.add(line.substring(0, 100));
            if (!line.isEmpty()) lines.add(line);
        }
        return lines;
    }

    /**
     * A PDF with A4 pages of LINES_PER_PAGE lines in 10 pt Helvetica. Characters beyond Latin-1
     * become '?'.
     */
    private static byte[] pdf(List<String> lines) throws IOException {
        int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        write(out, "%PDF-1.4\n");
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder text = new StringBuilder("BT /F1 10 Tf 14 TL 40 810 Td\n");
            for (String line : lines.subList(p * LINES_PER_PAGE, Math.min(lines.size(), (p + 1) * LINES_PER_PAGE))) {
                text.append('(').append(line.replaceAll("[^\\x00-\\xff]", "?").replaceAll("([\\\\()])", "\\\\$1")).append(") '\n");
            }
            text.append("ET");
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            object(out, offsets, "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) throws IOException {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("ISO-8859-1"));
    }

    public interface PdfCallbackListener {
        void onFailure(String errorMsg);

        void onSuccess(String filePath);
    }
}
