package app.parser

// One matched function declaration: its [node], local [name], explicit [qualifier] if any,
// its [bodyNode] and its [nameNode].
class NameMatch(val node: Node, val name: String, val qualifier: String?, val bodyNode: Node?, val nameNode: Node?)
