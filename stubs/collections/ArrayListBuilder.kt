// Stand-in for kotlin.collections.builders.ListBuilder (internal), used only by AppUtils's library copies, not by the app itself.
package collections

class ArrayListBuilder
