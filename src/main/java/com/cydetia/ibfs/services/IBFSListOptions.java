package com.cydetia.ibfs.services;

import java.util.EnumSet;

/**
 * Options of a repository listing; each option is also the key under which a list call's
 * option map holds its value.
 */
public class IBFSListOptions {

    public enum Option {
        /** give each listed object the menu actions its policy allows */
        MenuActions("IBFS_menuActions"),
        /** list only the objects on which the operation named by the value is granted */
        LIST_OPS("IBFS_list_ops"),
        /** list only the objects whose name or description match the value (wildcards * and ?) */
        NAME_DESC_FILTER("IBFS_nameDescFilter"),
        ;

        private final String option;

        Option(String option) {
            this.option = option;
        }

        /**
         * Gives the map key, e.g. IBFS_list_ops for LIST_OPS, not the constant's name.
         */
        public String option() {
            return option;
        }
    }

    /**
     * The set only records which options are on; their values stay in the caller's option map
     * under option().
     */
    private final EnumSet<Option> options = EnumSet.noneOf(Option.class);

    public void add(Option option) {
        options.add(option);
    }

    public boolean contains(Option option) {
        return options.contains(option);
    }
}
