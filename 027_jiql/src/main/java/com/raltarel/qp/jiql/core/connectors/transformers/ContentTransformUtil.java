package com.raltarel.qp.jiql.core.connectors.transformers;

public class ContentTransformUtil
{
    /**
     * Returns the text between the last src=" and the last quote. For example, <img src="a/b.png">
     * gives a/b.png, read from index 10 up to 17.
     */
    public static String stripPathFromHtml(String content)
    {
        int srcIndex = content.lastIndexOf("src=\"");
        int startIndex = srcIndex + "src=\"".length();
        int endIndex = content.lastIndexOf("\"");
        // Only strip when a src attribute with a closing quote is present
        if (srcIndex != -1 && endIndex >= startIndex) {
            content = content.substring(startIndex, endIndex);
        }
        return content;
    }

}
