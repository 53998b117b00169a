/*
 * Keeps one header as a fixed name and value pair, set by the constructor and read through two
 * getters.
 */
package app.headers;

/**
 * One request header, as RequestHeaders.appendHeaders lists them.
 */
public class HttpHeader {

    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
