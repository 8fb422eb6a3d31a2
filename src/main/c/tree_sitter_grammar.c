/* JNI entry of a grammar built from npm sources: hands tree_sitter_<GRAMMAR>() to app.parser.ParserBridge. */
#include <jni.h>

#define JOIN(a, b) a##b
#define EXPAND(a, b) JOIN(a, b)

extern const void *EXPAND(tree_sitter_, GRAMMAR)(void);

JNIEXPORT jlong JNICALL EXPAND(Java_app_parser_ParserBridgeKt_, GRAMMAR)(JNIEnv *env, jclass cls) {
    return (jlong) EXPAND(tree_sitter_, GRAMMAR)();
}
