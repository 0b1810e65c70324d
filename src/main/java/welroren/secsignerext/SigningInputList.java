package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SigningInputList {

  /**
   * Stays null until an item is added or lazyItems runs; the static helpers accept a null list.
   */
  List<SigningInput> items;
  private boolean flagged;

    /**
     * The isEmpty method checks SigningInputList to see if it is Empty and returns a boolean indicating whether or not it is Empty
     * @param a_signingInputList The List of SigningInputs
     * @return a boolean indicating whether or not the List is empty
     */
    public static boolean isEmpty(SigningInputList a_signingInputList) {
      if(a_signingInputList == null) {
        return true;
      }
      return CollectionUtils.isEmpty(a_signingInputList.items);
    }

    /**
     * The size method checks SigningInputList to see the size and returns an integer indicating the size of the List
     * @param a_signingInputList The List of SigningInputs
     * @return integer indicating the size of the List
     */
    public static int size(SigningInputList a_signingInputList) {
      if(a_signingInputList == null) {
        return 0;
      }
      return CollectionUtils.size(a_signingInputList.items);
    }

    /**
     * The isFlagged method checks SigningInputList to see if it is Flagged and if so you will be returned a boolean true
     * @param a_signingInputList The List of SigningInputs
     * @return a boolean indicating that the List was flagged true otherwise will return false.
     */
    public static boolean isFlagged(SigningInputList a_signingInputList) {
      if(a_signingInputList == null) {
        return false;
      }
      return a_signingInputList.isFlag();
    }

    /**
     * Returns the signing inputs of the list as an array; if the list is flagged, only those with a kid.
     * @param a_signingInputList The List of SigningInputs
     * @return An array of the SigningInputs or null if List is empty.
     */
    public static SigningInput[] toArray(SigningInputList a_signingInputList) {
      // Returns null, not an empty array, for a null or empty list.
      if(isEmpty(a_signingInputList)) {
        return null;
      }
      if(a_signingInputList.isFlag()) {
        // When flagged, entries with a null kid are dropped, so the result can be an empty array.
        return a_signingInputList.items.stream().filter(b -> Objects.nonNull(b.getKid())).toArray(SigningInput[]::new);
      } else {
        return a_signingInputList.items.toArray(new SigningInput[0]);
      }

    }

    /**
     * The merge method takes in two lists to merge together
     * @param a_signingInputList1 The List of SigningInputs 1 to merge
     * @param a_signingInputList2 The List of SigningInputs 2 to merge
     * @return The merged List
     */
    public static SigningInputList merge(SigningInputList a_signingInputList1, List<SigningInput> a_signingInputList2) {
      // With nothing to add, the first list itself is returned, which may be null.
      if(CollectionUtils.isEmpty(a_signingInputList2)) {
        return a_signingInputList1;
      }
      if(a_signingInputList1 == null) {
          // A list built from the second argument alone has the flag false.
          return of(a_signingInputList2);
      } else {
          // lazyItems may give the first list an empty item list. The result is a new list, and
          // the first list's items are not changed.
          SigningInputList rVal = of(Stream.concat(a_signingInputList1.lazyItems().stream(), a_signingInputList2.stream()).collect(Collectors.toList()));
          // The flag comes from the first list.
          rVal.setFlag(a_signingInputList1.isFlag());
          return rVal;
      }
    }

    public static SigningInputList of(List<SigningInput> a_list) {
      return new SigningInputList(a_list);
    }

    public SigningInputList() {}

    public SigningInputList(List<SigningInput> a_items) {
      addAll(a_items);
    }

    public SigningInputList(SigningInput a_signingInput) {
      add(a_signingInput);
    }

    private final List<SigningInput> lazyItems() {
        if(items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public void addAll(List<SigningInput> a_items) {
        // A null argument throws NullPointerException from addAll.
        lazyItems().addAll(a_items);
    }

    public void add(SigningInput a_signingInput) {
        lazyItems().add(a_signingInput);
    }

    public List<SigningInput> getItems() {

        // Never null. The returned list is the internal one, so changes to it affect this object.
        return lazyItems();
    }

  /**
   * If true will only return signing inputs with an kid.
   * Defaults to false.
   */
  public boolean isFlag() {
    return flagged;
  }

  /**
   * If true will only return signing inputs with an kid.
   * Defaults to false.
   *
   * @param a_bFilter If only signingInputs with an set kid should be returned all other will be dropped
   */
  public void setFlag(boolean a_bFilter) {
    flagged = a_bFilter;
  }


}
