// Stand-in for kotlin.collections.builders.ListBuilder (internal), used only by AppUtils's library copies (not a job).
package collections

class ArrayListBuilder
