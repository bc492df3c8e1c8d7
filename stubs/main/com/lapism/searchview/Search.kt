// Stand-in for the lapism SearchView library, which no registry serves: the query listener.
package com.lapism.searchview

interface Search {
    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: CharSequence?): Boolean
        fun onQueryTextChange(newText: CharSequence?)
    }
}
