/*
 * Holds an offset and a fixed page size for paged queries. The defaults are offset 0 and 128
 * items.
 */
package app.core;

public class Paginator {
    
    public int offset;
    public final int pageSize;

    public static int DEFAULT_PAGE_SIZE = 128;
    
    public Paginator() {
        this(0, DEFAULT_PAGE_SIZE);
    }
    
    public Paginator(int offset, int pageSize) {
        this.offset = offset;
        this.pageSize = pageSize;
    }
    
    public static Paginator createUnlimited() {
        return new Paginator(0, 9999);
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    public int getPageCount() {
        // Counts the pages up to the end index, rounded up: offset 256 with size 128 gives 384 /
        // 128 = 3.
        return (int) Math.ceil(getEndIndex() / (1.0f * pageSize));
    }
    
    public int getEndIndex() {
        return offset + pageSize;
    }
    
    public int getOffset() {
        return offset;
    }
}
