/*
 * Writes a Map into an Android Parcel as an entry count followed by each entry, then reads it back
 * into a HashMap; caller-supplied callbacks encode and decode each entry.
 */
package net.bririvex.utils;

import android.os.Parcel;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class ParcelableUtils {

  public interface IMapWrite<K,V> {
    void write(K key, V value, int parcelableFlags, Parcel dest);
  }

  public interface IMapRead<K,V> {
    Pair<K,V> read(Parcel source);
  }

  public static <K,V> void writeParcelableMap(Parcel dest, int parcelableFlags, Map<K, V> map, IMapWrite<K,V> writer) {
    dest.writeInt(map.size());
    for (Map.Entry<K, V> entry : map.entrySet()) {
      writer.write(entry.getKey(), entry.getValue(), parcelableFlags, dest);
    }
  }

  /**
   * The reader must consume exactly what the writer produced for each entry, in the same order, or
   * every later read is misaligned. A repeated key keeps its last value.
   */
  public static <K,V> Map<K,V> readParcelableMap(Parcel source, IMapRead<K,V> reader) {
    final int size = source.readInt();
    final Map<K,V> map = new HashMap<>(size);
    for (int i = 0 ; i < size ; ++i) {
      Pair<K,V> entry = reader.read(source);
      map.put(entry.first, entry.second);
    }
    return map;
  }
}
