/*
 * Shows texture file names as thumbnails loaded with Picasso from the app's textures asset folder
 * and reports the tapped texture's name. Each holder keeps the name of the item it is bound to,
 * and its click listener, set once at creation, reads that name at tap time.
 */
package net.bririvex.ar.menu.customization

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import net.bririvex.ar.R

class TexturesAdapter (
    private val textureAssets: List<String>,
    private val onTextureClicked: (textureName: String) -> Unit
): RecyclerView.Adapter<TexturesAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.textures_viewholder, parent, false)
        return MyViewHolder(view, onTextureClicked)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Set on every bind so a recycled holder reports its current item; a tap can only reach a
        // bound row, so the lateinit is assigned by then.
        holder.textureName = textureAssets[position]
        // The name is relative to the textures folder, matching the path MaterialEditor builds for
        // the same name.
        Picasso.get().load("file:///android_asset/textures/${holder.textureName}")
            .into(holder.textureThumbnail)
    }

    override fun getItemCount(): Int {
        return textureAssets.size
    }

    class MyViewHolder (view: View, onTextureClicked: (textureName: String) -> Unit
    ): RecyclerView.ViewHolder(view) {
        lateinit var textureName: String
        val textureThumbnail: ImageView = view.findViewById(R.id.textureThumbnail)

        init {
            textureThumbnail.setOnClickListener {
                // Reads textureName at tap time rather than capturing it, which is what keeps
                // recycled holders correct.
                onTextureClicked(textureName)
            }
        }
    }
}
