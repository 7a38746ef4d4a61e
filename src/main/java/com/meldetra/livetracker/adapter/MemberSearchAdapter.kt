/*
 * Shows the member_details of only the first MemberList as rows that display each member's name.
 * Rows set no click handling on their views.
 */
package com.meldetra.livetracker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meldetra.livetracker.R
import com.meldetra.livetracker.model.MemberList
import com.meldetra.livetracker.model.Member_details

import java.util.ArrayList

class MemberSearchAdapter(member_List: ArrayList<MemberList>, context: Context?) :
    RecyclerView.Adapter<MemberSearchAdapter.PlaceHolder>() {

    var mMemberList = member_List
    var mContext = context

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PlaceHolder {
        val view = parent.inflate(R.layout.item_serch_member, false)
        return PlaceHolder(view);
    }

    override fun getItemCount(): Int {
        // Assumes a non-empty list and prints the count to standard output each time it is
        // queried.
        System.out.print(mMemberList[0].member_details.size)
        return mMemberList[0].member_details.size;
    }

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        // Position indexes the first element's member_details, the same list getItemCount
        // measures.
        holder.bindData(mMemberList[0].member_details[position])
    }

    class PlaceHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        fun bindData(memberDetails: Member_details) {
            view.findViewById<TextView>(R.id.textViewName).setText(memberDetails.name)
        }

        override fun onClick(v: View?) {

        }
    }
}
