// Stand-in for the host platform, not module code: options for JSON parsing.
package gw.api.json;

/**
 * Options for turning JSON text into objects; this stand-in has no options to set.
 */
public class JsonDeserializationOptions {
}
