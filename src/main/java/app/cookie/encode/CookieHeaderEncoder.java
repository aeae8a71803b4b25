/*
 * Builds the value of a Cookie request header from a collection of cookies, writing each attribute
 * as "name=value; " into one shared StringBuilder and trimming the last separator at the end. In
 * RFC 2965 mode each cookie can add $Version, $Path, $Domain and $Port attributes, and values are
 * quoted when they contain separator characters. In raw mode only the name and the raw value are
 * written, with no quoting.
 */
package app.cookie.encode;

import com.ning.http.client.Cookie;

import java.util.Collection;

/**
 * Cookie header encoding; does not pre-validate values.
 */
public final class CookieHeaderEncoder {

  private static void appendIntAttribute(StringBuilder builder, String name, int value) {
    builder.append(name);
    builder.append('=');
    builder.append(value);
    builder.append(';');
    builder.append(' ');
  }

  /**
   * A null value is written as an empty quoted string. A value holding any listed separator or
   * whitespace character is quoted, and any other value is written bare as a token. For example,
   * "a b" gives name="a b"; and "abc" gives name=abc;.
   */
  private static void appendValue(StringBuilder builder, String name, String value) {
    if (value == null) {
      appendQuotedAttribute(builder, name, "");
      return;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
      case '\t':
      case ' ':
      case '"':
      case '/':
      case '[':
      case ']':
      case '?':
      case '=':
      case '<':
      case '>':
      case '{':
      case '}':
      case '(':
      case ')':
      case ',':
      case ':':
      case ';':
      case '@':
      case '\\':
        appendQuotedAttribute(builder, name, value);
        return;
      default:
      }
    }
    // if we get here, this is a token
    appendRawAttribute(builder, name, value);
  }

  private static void appendQuotedAttribute(StringBuilder builder, String name, String value) {
    if (value == null) {
      value = "";
    }
    builder.append(name);
    builder.append('=');
    builder.append('"');
    // Backslashes are escaped before quotes so that the backslashes added for quotes are not
    // doubled again; a"b becomes a\"b.
    builder.append(value.replace("\\", "\\\\").replace("\"", "\\\""));
    builder.append('"');
    builder.append(';');
    builder.append(' ');
  }

  private static void appendRawAttribute(StringBuilder builder, String name, String value) {
    builder.append(name);
    builder.append('=');
    builder.append(value);
    builder.append(';');
    builder.append(' ');
  }

  /**
   * Encodes a given list of cookies into a single-token header.
   *
   * @param cookies
   *          The cookies to encode.
   * @return The encoded cookie header.
   */
  public static String encodeCookies(Collection<Cookie> cookies, boolean rawValues) {
    StringBuilder builder = new StringBuilder();

    for (Cookie c : cookies) {
      if (rawValues) {
        appendNetscapeCookie(builder, c);
      } else {
        appendRfc2965Cookie(builder, c);
      }
    }

    // Every appended attribute ends with "; ", so dropping two characters removes only the final
    // separator; an empty collection yields an empty string.
    if (builder.length() > 0) {
      // remove trailing separator
      builder.setLength(builder.length() - 2);
    }

    return builder.toString();
  }

  private static void appendRfc2965Cookie(StringBuilder builder, Cookie cookie) {
    // $Version=1 is written only for cookies of version 1 or above, and it comes before the
    // cookie's own name.
    if (cookie.getVersion() >= 1) {
      appendIntAttribute(builder, "$Version", 1);
    }
    appendValue(builder, cookie.getName(), cookie.getValue());
    if (cookie.getPath() != null) {
      appendValue(builder, "$Path", cookie.getPath());
    }
    if (cookie.getDomain() != null) {
      appendValue(builder, "$Domain", cookie.getDomain());
    }
    if (cookie.getVersion() >= 1 && !cookie.getPorts().isEmpty()) {
      builder.append('$');
      builder.append("Port");
      builder.append('=');
      builder.append('"');
      for (int port : cookie.getPorts()) {
        builder.append(port);
        builder.append(',');
      }
      // The comma after the last port is overwritten with the closing quote, so ports 80 and 8080
      // give $Port="80,8080"; .
      builder.setCharAt(builder.length() - 1, '"');
      builder.append(';');
      builder.append(' ');
    }
  }

  private static void appendNetscapeCookie(StringBuilder builder, Cookie cookie) {
    // The raw value is appended exactly as stored, with no quoting or escaping.
    appendRawAttribute(builder, cookie.getName(), cookie.getRawValue());
  }

}
