package fragments;

import androidx.fragment.app.Fragment;

/**
 * Named by DashbordActivity's back-stack listener only; the ccpnet completion runs in
 * modifierProfileCcpnet1 and modifierProfileCcpnet2.
 */
public class modifierProfileCcpnet3 extends Fragment {
}
